/*
 * Drives a motorcycle courier's pre-registration screen: it collects personal, vehicle and address
 * fields, lets the user upload photos of up to four documents, then submits the profile through
 * Services. Each document button builds a GetImageManager whose callback compresses the chosen
 * bitmap to a JPEG and uploads it; on completion it greys out the button and records the sent flag
 * in PreCadastroData, whose static state survives recreation through onSaveInstanceState and
 * onCreate. onActivityResult forwards every result to the current image manager, handles the
 * yes/no confirmation and, for other codes, resolves a picked image path and hands it to
 * sendDocument. The continue button validates fields in a fixed order and warns before submitting
 * when any of four document flags is still false.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import br.art.iai.commons.TwCEP;
import br.art.iai.commons.TwCPF;
import br.art.iai.commons.TwPhone;
import br.art.iai.mymotoboy.model.PreCadastroData;
import br.art.iai.mymotoboy.model.ProfileData;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.GetImageManager;
import br.art.iai.mymotoboy.util.GetImageManager.GetImageManagerResponse;
import br.art.iai.mymotoboy.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

public class PreCadastroActivity extends Activity 
{
	/**
	 * Request codes for the document pickers. They must stay distinct from each other and from
	 * Util.DLG_YESNO (3), which onActivityResult handles as the confirmation result.
	 */
	private static final int GET_CNH_DOCUMENT = 31;
	private static final int GET_CONDUMOTO_DOCUMENT = 32;
	private static final int GET_CHASSI_MOTOR_DOCUMENT = 33;
	private static final int GET_CHASSI_QUADRO_DOCUMENT = 34;
	private static final int GET_COMP_ENDERECO_DOCUMENT = 35;
	private static final int GET_FOTO_PERFIL_DOCUMENT = 36;
	 
	/**
	 * File-name prefixes for document photos; sendDocument matches files in the storage directory
	 * whose names start with these, and requestDocument uses them as temp-file prefixes.
	 */
	static final String DOC_CEND="compEndereco";
	static final String DOC_CMOTOR="chasMotor";
	static final String DOC_COND="condumoto";
	static final String DOC_CQUADRO="chasQuadro";
	static final String DOC_HAB="habilitacao";
	public static final String DOC_PROFILE="fotoPerfil";
	 
	private static final String TAG = "PreCadastroActivity";
	
	EditText etEmail;
	EditText etSenha;
	EditText etChassiMotor;
	EditText etChassiQuadro;	
	
	EditText edtNomel;
	EditText edtCPFl;
	EditText edtRGl;
	EditText edtTelResl;
	EditText edtTelComl;
	EditText edtTelCel1;
	EditText edtModeloMoto1;
	EditText edtCorMoto1;
	EditText edtPlacaMoto1;
	EditText edtRua1;
	EditText edtNro1;
	EditText edtCompl1;
	EditText edtBairro1;
	EditText edtCEP1;
	EditText edtCidade1;
	EditText edtUF1;
	private EditText edtAno;
	private EditText edtCnh;
	private EditText edtRenavam;
	
	/**
	 * Document upload buttons; after a successful upload each is disabled and restyled, which is
	 * the only visible record that the document went through.
	 */
	TextView btUploadFoto;
	TextView textViewBtHabilitacao1;
	TextView textViewBtCondumoto1;
	TextView textViewBtComprRes1;
	TextView textViewBtChassiMotor1;
	TextView textViewBtChassiQuadro1;
	
	TextView textViewTermos1;
	
	/**
	 * Input formatters, each constructed around the field it formats; the activity only keeps the
	 * references.
	 */
	TextWatcher twCpf;
	TextWatcher twTelCelular;
	TextWatcher twTelComerc;
	TextWatcher twTelResid;
	TextWatcher twCEP;
	CheckBox checkBox1;
	
	File fFotoPerfil;
	File fHabilitacao;
	File fCondumoto;
	File fCompResidencia;
	
	/**
	 * Shared by all four document buttons: each click replaces it, so only the most recently
	 * clicked button's manager receives the forwarded onActivityResult.
	 */
	GetImageManager imageManager;
	
	ImageView imgCancelPreCadastro2;
	ImageView imgContinuePreCdastro2;
	ScrollView svScroll1;
	
	/**
	 * Cancelled and cleared in onDestroy when non-null.
	 */
	ProgressDialog pdSendProgress = null;
	
	
	/**
	 * Wires every view and listener; PreCadastroData is restored before any button can set a sent
	 * flag, so flags from a previous instance are kept.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_cadastro);
		
		PreCadastroData.retrieveState(savedInstanceState);
		
		etEmail=(EditText)findViewById(R.id.etEmail);
		etSenha=(EditText)findViewById(R.id.etSenha);
		
		btUploadFoto=(TextView)findViewById(R.id.btUploadFoto);
		
		etChassiMotor=(EditText)findViewById(R.id.etChassiMotor);
		etChassiQuadro=(EditText)findViewById(R.id.etChassiQuadro);
		edtNomel=(EditText)findViewById(R.id.edtNomel);
		edtCPFl=(EditText)findViewById(R.id.edtCPFl);
		edtRGl=(EditText)findViewById(R.id.edtRGl);
		edtTelResl=(EditText)findViewById(R.id.edtTelResl);
		edtTelComl=(EditText)findViewById(R.id.edtTelComl);
		edtTelCel1=(EditText)findViewById(R.id.edtTelCel1);
		edtModeloMoto1=(EditText)findViewById(R.id.edtModeloMoto1);
		edtCorMoto1=(EditText)findViewById(R.id.edtCorMoto1);
		edtPlacaMoto1=(EditText)findViewById(R.id.edtPlacaMoto1);
		edtAno=(EditText)findViewById(R.id.etAno);
		edtCnh=(EditText)findViewById(R.id.etCNH);
		edtRenavam=(EditText)findViewById(R.id.etRenavam);
		
		edtRua1=(EditText)findViewById(R.id.edtRua1);
		edtNro1=(EditText)findViewById(R.id.edtNro1);
		edtCompl1=(EditText)findViewById(R.id.edtCompl1);
		edtBairro1=(EditText)findViewById(R.id.edtBairro1);
		edtCEP1=(EditText)findViewById(R.id.edtCEP1);
		edtCidade1=(EditText)findViewById(R.id.edtCidade1);
		edtUF1=(EditText)findViewById(R.id.edtUF1);
		
		svScroll1=(ScrollView)findViewById(R.id.svScroll1);
		
		twCpf = new TwCPF(edtCPFl);
		twTelCelular = new TwPhone(edtTelCel1);
		twTelComerc = new TwPhone(edtTelComl);
		twTelResid = new TwPhone(edtTelResl);
		twCEP = new TwCEP(edtCEP1);
		
		checkBox1=(CheckBox)findViewById(R.id.checkBox1);
		
		textViewTermos1=(TextView)findViewById(R.id.textViewTermos1);
		// Underlines the terms link so it reads as clickable; the click opens TermosCondicoes.
		textViewTermos1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		textViewTermos1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				PreCadastroActivity.this.startActivity(new Intent(PreCadastroActivity.this, TermosCondicoes.class));
			}			
		});
		
		// Profile photo upload; same flow as the three document buttons below, differing only in
		// the button updated, the request code and the remote file name.
		btUploadFoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 800 by 800 values are passed to the manager as the requested image size; the
				// response object receives the bitmap and launches pickers through this activity.
				imageManager = new GetImageManager(PreCadastroActivity.this, 800, 800, new GetImageManagerResponse() 
				{					
					@Override
					public void gotImage(Bitmap bm) 
					{						
						File f;
						try 
						{
							// Writes the bitmap as a JPEG at quality 60 into a file the manager
							// creates, which is then the file uploaded; an IOException here only
							// prints the stack trace and nothing is uploaded.
							f = imageManager.createImageFile();
							FileOutputStream fOut = new FileOutputStream(f);
						    bm.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
						    fOut.flush();
						    fOut.close();
						    
						    // Fixed code, so the switch in taskDone always takes the profile photo
						    // case; the other cases never run for this button.
						    final int code=GET_FOTO_PERFIL_DOCUMENT;
						    TaskDone td1 = new TaskDone() 
							{								
								@Override
								public void taskDone() 
								{
									// Runs when the upload reports completion: disables the button
									// so the same document is not resent, shows the sent text and
									// style, then sets the matching flag checked by the continue
									// button.
									btUploadFoto.setEnabled(false);
									btUploadFoto.setText(R.string.mmtboy_enviado);
									btUploadFoto.setTextColor(getResources().getColor(R.color.MYMOTOBOY_PETROLBLUE));
									btUploadFoto.setBackgroundResource(R.drawable.btn_bkg_sent);
									switch (code) 
									{
										case GET_CNH_DOCUMENT:
											PreCadastroData.setHabilitacaoEnviada(true);
											break;
										case GET_CONDUMOTO_DOCUMENT:
											PreCadastroData.setCondumotoEnviado(true);
											break;
										case GET_CHASSI_MOTOR_DOCUMENT:
											PreCadastroData.setChassiMotorEnviado(true);
											break;
										case GET_CHASSI_QUADRO_DOCUMENT:
											PreCadastroData.setChassiQuadroEnviado(true);
											break;
										case GET_COMP_ENDERECO_DOCUMENT:
											PreCadastroData.setCompResidenciaEnviado(true);
											break;
										case GET_FOTO_PERFIL_DOCUMENT:
											PreCadastroData.setFotoPerfilEnviado(true);
											break;
										default:
											break;
									}
								}
							};
							// Remote name fileNameProfileImage tells the service which document
							// slot this file fills.
							Services.getInstance(getApplicationContext()).uploadPreCadastroImage(PreCadastroActivity.this, td1, f, Services.fileNameProfileImage);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
					
					// Lets the manager start the camera or gallery from this activity so the
					// result comes back to onActivityResult with reqCode.
					@Override
					public void dispatchActivityForResult(Intent i, int reqCode) 
					{
						PreCadastroActivity.this.startActivityForResult(i, reqCode);
					}
				});
			}
		});
		
		// Driver's licence photo; uploads as fileNameProfileCnh and sets the habilitacao flag.
		textViewBtHabilitacao1=(TextView)findViewById(R.id.textViewBtHabilitacao1);
		textViewBtHabilitacao1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				imageManager = new GetImageManager(PreCadastroActivity.this, 800, 800, new GetImageManagerResponse() 
				{					
					@Override
					public void gotImage(Bitmap bm) 
					{						
						File f;
						try 
						{
							f = imageManager.createImageFile();
							FileOutputStream fOut = new FileOutputStream(f);
						    bm.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
						    fOut.flush();
						    fOut.close();
						    
						    final int code=GET_CNH_DOCUMENT;
						    TaskDone td1 = new TaskDone() 
							{								
								@Override
								public void taskDone() 
								{
									textViewBtHabilitacao1.setEnabled(false);
									textViewBtHabilitacao1.setText(R.string.mmtboy_enviado);
									textViewBtHabilitacao1.setTextColor(getResources().getColor(R.color.MYMOTOBOY_PETROLBLUE));
									textViewBtHabilitacao1.setBackgroundResource(R.drawable.btn_bkg_sent);
									switch (code) 
									{
										case GET_CNH_DOCUMENT:
											PreCadastroData.setHabilitacaoEnviada(true);
											break;
										case GET_CONDUMOTO_DOCUMENT:
											PreCadastroData.setCondumotoEnviado(true);
											break;
										case GET_CHASSI_MOTOR_DOCUMENT:
											PreCadastroData.setChassiMotorEnviado(true);
											break;
										case GET_CHASSI_QUADRO_DOCUMENT:
											PreCadastroData.setChassiQuadroEnviado(true);
											break;
										case GET_COMP_ENDERECO_DOCUMENT:
											PreCadastroData.setCompResidenciaEnviado(true);
											break;
										case GET_FOTO_PERFIL_DOCUMENT:
											PreCadastroData.setFotoPerfilEnviado(true);
											break;
										default:
											break;
									}
								}
							};
							Services.getInstance(getApplicationContext()).uploadPreCadastroImage(PreCadastroActivity.this, td1, f, Services.fileNameProfileCnh);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
					
					@Override
					public void dispatchActivityForResult(Intent i, int reqCode) 
					{
						PreCadastroActivity.this.startActivityForResult(i, reqCode);
					}
				});
			}
		});
		
		// Condumoto document photo; uploads as fileNameProfileCondumoto and sets the condumoto
		// flag.
		textViewBtCondumoto1=(TextView)findViewById(R.id.textViewBtCondumoto1);
		textViewBtCondumoto1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				imageManager = new GetImageManager(PreCadastroActivity.this, 800, 800, new GetImageManagerResponse() 
				{					
					@Override
					public void gotImage(Bitmap bm) 
					{						
						File f;
						try 
						{
							f = imageManager.createImageFile();
							FileOutputStream fOut = new FileOutputStream(f);
						    bm.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
						    fOut.flush();
						    fOut.close();
						    
						    final int code=GET_CONDUMOTO_DOCUMENT;
						    TaskDone td1 = new TaskDone() 
							{								
								@Override
								public void taskDone() 
								{
									textViewBtCondumoto1.setEnabled(false);
									textViewBtCondumoto1.setText(R.string.mmtboy_enviado);
									textViewBtCondumoto1.setTextColor(getResources().getColor(R.color.MYMOTOBOY_PETROLBLUE));
									textViewBtCondumoto1.setBackgroundResource(R.drawable.btn_bkg_sent);
									switch (code) 
									{
										case GET_CNH_DOCUMENT:
											PreCadastroData.setHabilitacaoEnviada(true);
											break;
										case GET_CONDUMOTO_DOCUMENT:
											PreCadastroData.setCondumotoEnviado(true);
											break;
										case GET_CHASSI_MOTOR_DOCUMENT:
											PreCadastroData.setChassiMotorEnviado(true);
											break;
										case GET_CHASSI_QUADRO_DOCUMENT:
											PreCadastroData.setChassiQuadroEnviado(true);
											break;
										case GET_COMP_ENDERECO_DOCUMENT:
											PreCadastroData.setCompResidenciaEnviado(true);
											break;
										case GET_FOTO_PERFIL_DOCUMENT:
											PreCadastroData.setFotoPerfilEnviado(true);
											break;
										default:
											break;
									}
								}
							};
							Services.getInstance(getApplicationContext()).uploadPreCadastroImage(PreCadastroActivity.this, td1, f, Services.fileNameProfileCondumoto);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
					
					@Override
					public void dispatchActivityForResult(Intent i, int reqCode) 
					{
						PreCadastroActivity.this.startActivityForResult(i, reqCode);
					}
				});
			}
		});
		
		// Proof-of-residence photo; uploads as fileNameProfileResid and sets the compResidencia
		// flag.
		textViewBtComprRes1=(TextView)findViewById(R.id.textViewBtComprRes1);
		textViewBtComprRes1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				imageManager = new GetImageManager(PreCadastroActivity.this, 800, 800, new GetImageManagerResponse() 
				{					
					@Override
					public void gotImage(Bitmap bm) 
					{						
						File f;
						try 
						{
							f = imageManager.createImageFile();
							
							FileOutputStream fOut = new FileOutputStream(f);
						    bm.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
						    fOut.flush();
						    fOut.close();
						    
						    final int code=GET_COMP_ENDERECO_DOCUMENT;
						    TaskDone td1 = new TaskDone() 
							{								
								@Override
								public void taskDone() 
								{
									textViewBtComprRes1.setEnabled(false);
									textViewBtComprRes1.setText(R.string.mmtboy_enviado);
									textViewBtComprRes1.setTextColor(getResources().getColor(R.color.MYMOTOBOY_PETROLBLUE));
									textViewBtComprRes1.setBackgroundResource(R.drawable.btn_bkg_sent);
									switch (code) 
									{
										case GET_CNH_DOCUMENT:
											PreCadastroData.setHabilitacaoEnviada(true);
											break;
										case GET_CONDUMOTO_DOCUMENT:
											PreCadastroData.setCondumotoEnviado(true);
											break;
										case GET_CHASSI_MOTOR_DOCUMENT:
											PreCadastroData.setChassiMotorEnviado(true);
											break;
										case GET_CHASSI_QUADRO_DOCUMENT:
											PreCadastroData.setChassiQuadroEnviado(true);
											break;
										case GET_COMP_ENDERECO_DOCUMENT:
											PreCadastroData.setCompResidenciaEnviado(true);
											break;
										case GET_FOTO_PERFIL_DOCUMENT:
											PreCadastroData.setFotoPerfilEnviado(true);
											break;
										default:
											break;
									}
								}
							};
							Services.getInstance(getApplicationContext()).uploadPreCadastroImage(PreCadastroActivity.this, td1, f, Services.fileNameProfileResid);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
					
					@Override
					public void dispatchActivityForResult(Intent i, int reqCode) 
					{
						PreCadastroActivity.this.startActivityForResult(i, reqCode);
					}
				});
			}
		});
		
		// Cancel just closes the screen; flags already kept in PreCadastroData are not reset here.
		imgCancelPreCadastro2=(ImageView)findViewById(R.id.imgCancelPreCadastro2);
		imgCancelPreCadastro2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				PreCadastroActivity.this.finish();				
			}
		});
		
		imgContinuePreCdastro2=(ImageView)findViewById(R.id.imgContinuePreCdastro2);
		// Validates and submits; each check fails with an alert and stops at the first problem, so
		// only one error is shown at a time.
		imgContinuePreCdastro2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//validar email
				
				if(etEmail.getText().toString().equalsIgnoreCase("fill") && etSenha.getText().toString().equalsIgnoreCase("fill"))
				{
					// Typing fill in both email and password (case ignored) only populates every
					// field with sample data; it does not submit, so the button must be pressed
					// again.
					setaTeste();
				}
				else
				{
					String aux=etEmail.getText().toString();
					// The only email rule is length: at least 10 characters, so a 9-character
					// address fails and any 10-character text passes.
					if(aux==null || aux.length()<10)
					{
						alert(R.string.mmtboy_err_email);
					}
					else
					{
						aux=etSenha.getText().toString();
						if(aux==null || aux.length()<1)
						{
							alert(R.string.mmtboy_err_pwd);
						}	
						else
						{
							// Required fields are checked in this order: chassis motor, chassis
							// frame, name, CPF, RG, three phones, model, colour, plate, street,
							// number, CEP, city, UF. Complement, neighbourhood, year, CNH and
							// RENAVAM are not checked.
							aux=etChassiMotor.getText().toString();
							if(aux==null || aux.length()<1)
							{
								alert(R.string.mmtboy_err_preenchimento);
							}
							else
							{
								aux=etChassiQuadro.getText().toString();
								if(aux==null || aux.length()<1)
								{
									alert(R.string.mmtboy_err_preenchimento);
								}
								else
								{
									aux=edtNomel.getText().toString();
									if(aux==null || aux.length()<1)
									{
										alert(R.string.mmtboy_err_preenchimento);
									}
									else
									{
										aux=edtCPFl.getText().toString();
										if(aux==null || aux.length()<1)
										{
											alert(R.string.mmtboy_err_preenchimento);
										}
										else
										{
											aux=edtRGl.getText().toString();
											if(aux==null || aux.length()<1)
											{
												alert(R.string.mmtboy_err_preenchimento);
											}
											else
											{
												aux=edtTelResl.getText().toString();
												if(aux==null || aux.length()<1)
												{
													alert(R.string.mmtboy_err_preenchimento);
												}
												else
												{
													aux=edtTelComl.getText().toString();
													if(aux==null || aux.length()<1)
													{
														alert(R.string.mmtboy_err_preenchimento);
													}
													else
													{
														aux=edtTelCel1.getText().toString();
														if(aux==null || aux.length()<1)
														{
															alert(R.string.mmtboy_err_preenchimento);
														}
														else
														{
															aux=edtModeloMoto1.getText().toString();
															if(aux==null || aux.length()<1)
															{
																alert(R.string.mmtboy_err_preenchimento);
															}
															else
															{
																aux=edtCorMoto1.getText().toString();
																if(aux==null || aux.length()<1)
																{
																	alert(R.string.mmtboy_err_preenchimento);
																}
																else
																{
																	aux=edtPlacaMoto1.getText().toString();
																	if(aux==null || aux.length()<1)
																	{
																		alert(R.string.mmtboy_err_preenchimento);
																	}
																	else
																	{
																		aux=edtRua1.getText().toString();
																		if(aux==null || aux.length()<1)
																		{
																			alert(R.string.mmtboy_err_preenchimento);
																		}
																		else
																		{
																			aux=edtNro1.getText().toString();
																			if(aux==null || aux.length()<1)
																			{
																				alert(R.string.mmtboy_err_preenchimento);
																			}
																			else
																			{
																				aux=edtCEP1.getText().toString();
																				if(aux==null || aux.length()<1)
																				{
																					alert(R.string.mmtboy_err_preenchimento);
																				}
																				else
																				{
																					aux=edtCidade1.getText().toString();
																					if(aux==null || aux.length()<1)
																					{
																						alert(R.string.mmtboy_err_preenchimento);
																					}
																					else
																					{
																						aux=edtUF1.getText().toString();
																						if(aux==null || aux.length()<1)
																						{
																							alert(R.string.mmtboy_err_preenchimento);
																						}
																						else
																						{										
																							// The terms checkbox must be ticked before any
																							// document check.
																							if(checkBox1.isChecked()==false)
																							{
																								alert(R.string.mmtboy_err_termo);
																							}
																							else
																							{																							
																								// Only four flags are checked: licence, condumoto,
																								// proof of residence and profile photo; either
																								// chassis flag is ignored here. Any false flag asks
																								// for confirmation instead of blocking.
																								if(PreCadastroData.isHabilitacaoEnviada()==false || PreCadastroData.isCondumotoEnviado()==false || PreCadastroData.isCompResidenciaEnviado()==false || PreCadastroData.isFotoPerfilEnviado()==false)
																								{   
																									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreCadastroActivity.this);
																									alertDialogBuilder.setTitle("Aviso");
																									alertDialogBuilder
																											.setMessage("Você não enviou todos os documentos. Continuar assim mesmo?")
																											.setCancelable(false)
																											.setPositiveButton("Sim", new DialogInterface.OnClickListener() 
																											{
																												public void onClick(DialogInterface dialog,int id) 
																												{
																													dialog.cancel();
																													// Sim closes the dialog and submits anyway; Não just
																													// closes it and leaves the form as is.
																													sendProfile();
																												}
																											})
																											 
																											.setNegativeButton("Não", new DialogInterface.OnClickListener() {
																												public void onClick(DialogInterface dialog,int id) 
																												{
																													dialog.cancel();
																												}
																											});
																						 
																										// create alert dialog
																										AlertDialog alertDialog = alertDialogBuilder.create();
																			 
																										// show it
																										alertDialog.show();
																								}
																								else
																								{
																									sendProfile();
																								}																								
																							}
																						}																				
																					}			
																					
																				}		
																			}		
																		}		
																	}		
																}		
															}		
														}		
													}
												}
											}
										}		
									}	
								}
							}
						}
					}		
				}				
			}
		});
	}
	
	/**
	 * Saves the static document flags so a rotation or process restore keeps the sent state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		PreCadastroData.saveState(savedInstanceState);
	}
	
	/**
	 * Dismisses any progress dialog before the window goes away.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (pdSendProgress != null)
		{
			pdSendProgress.cancel();
			pdSendProgress = null;
		}
	}
	
	/**
	 * Forwards to the image manager first, then handles the yes/no dialog and finally treats the
	 * result as a picked document.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Runs before the RESULT_OK check, so the manager also sees cancelled picks.
		if (imageManager != null)
			imageManager.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled picker or dialog ends here and nothing is sent.
		if (resultCode != RESULT_OK) 
		{
			return;
		}
		
		// Request code DLG_YESNO returning "YES" in DLG_P_RESULT sends the profile. This is
		// separate from the document request codes 31 to 36.
		if (Util.DLG_YESNO == requestCode 
				&& data.hasExtra(DlgActivity.DLG_P_RESULT)
				&& data.getStringExtra(DlgActivity.DLG_P_RESULT).equals("YES"))
		{
			sendProfile();
		}
		
		// No data URI is what a camera capture with an output file returns; sendDocument with a
		// null path then falls back to the newest matching file in the storage directory. For
		// DLG_YESNO (3), sendDocument hits its default case and returns.
		if (data == null || data.getData() == null)
		{
			sendDocument(requestCode, null);
		}
		else
		{
			Uri _uri = data.getData();

			Cursor cursor = getContentResolver().query(_uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, 
			        null, null, null);
			  
			// The MediaStore DATA column gives a filesystem path for the chosen URI. Only the
			// first row is read. A document provider's URI may have none.
			cursor.moveToFirst();						  
			
			// Column 0 is the DATA column requested in the query above, so this is the file path
			// or null.
			String imageFilePath = cursor.getString(0);
			
			//Se o endereço de data começar por "http" esta no googledrive...
			//a cópia terá que ser feita manualmente pelo usuário.
			if (imageFilePath != null && imageFilePath.toLowerCase().startsWith("http"))
			{
				// A path starting with http is treated as a remote file that cannot be read
				// locally; the user is asked to pick a local photo and nothing is uploaded.
				cursor.close();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("Atenção");
				alertDialogBuilder
						.setMessage("A foto que você escolheu não esta local no aparelho, provavelmente esta no Google Drive. Por favor, escolha uma foto local ou tire uma nova com a câmera.")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show it
				alertDialog.show();
			}
			else
			{
				cursor.close();
				// Local path found: hand it to sendDocument with the original request code, which
				// selects the button and remote name.
				sendDocument(requestCode, imageFilePath);
			}
		}
	}
	
	/**
	 * Copies every field into a ProfileData and submits it; the result callback decides between an
	 * error alert and success.
	 */
	private void sendProfile() 
	{		
		ProfileData pd = new ProfileData();
		pd.email = etEmail.getText().toString();
		pd.senha = etSenha.getText().toString();
		pd.nome = edtNomel.getText().toString();
		pd.cpf = edtCPFl.getText().toString();
		pd.rg = edtRGl.getText().toString();
		pd.telResid = edtTelResl.getText().toString();
		pd.telComerc = edtTelComl.getText().toString();
		pd.telCel = edtTelCel1.getText().toString();
		pd.modelo = edtModeloMoto1.getText().toString();
		pd.cor = edtCorMoto1.getText().toString();
		pd.placa = edtPlacaMoto1.getText().toString();
		pd.chassiMotor = etChassiMotor.getText().toString();
		pd.chassiQuadro = etChassiQuadro.getText().toString();
		// Address is one string: with the sample data it becomes "Rua Exemplo, 13. Compl.: ap. 11,
		// Bairro Exemplo"; an empty complement still leaves the "Compl.: " label.
		pd.endereco = edtRua1.getText().toString() + ", " 
				+ edtNro1.getText().toString() + ". Compl.: " 
				+ edtCompl1.getText().toString() + ", " 
				+ edtBairro1.getText().toString();
		pd.cep = edtCEP1.getText().toString();
		pd.cidade = edtCidade1.getText().toString();
		pd.uf = edtUF1.getText().toString();
		pd.ano=edtAno.getText().toString();
		pd.renavam=edtRenavam.getText().toString();
		pd.cnh=edtCnh.getText().toString();

		// Uses the one-argument taskDone, unlike the upload callbacks which use the no-argument
		// form.
		final TaskDone td = new TaskDone() {

			@Override
			public void taskDone(Object result) 
			{
				// A String result is shown as the error message; any other result counts as
				// success, shows the success alert and closes this screen.
				if (result instanceof String)
				{
					alert((String)result);
				}
				else
				{
					alert(R.string.mmtboy_precadastro_sucesso);
					finish();
				}			
			}
		};
				
		// The activity is passed along with the callback, so the service reports back to this
		// screen.
		Services.getInstance(getApplicationContext()).preCadastro(this, td, pd);
	}

	/**
	 * Extension for temp files created by requestDocument.
	 */
	static final String JPEG_EXT = ".jpeg";
	
	/**
	 * Static cache: once resolved, every instance of this activity reuses the same directory.
	 */
	static File storageDir = null;
	
	static final String MMOTO_DIR = "MMOTOBOY";
	
	/**
	 * Returns the photo directory, creating it when needed: first MMOTOBOY under the public
	 * Pictures directory, then MMOTOBOY under the app's private files dir, and null when neither
	 * exists nor can be created.
	 */
	private File getStorageDir() {
		
		if (storageDir != null)
			return storageDir;
		
		storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
			MMOTO_DIR);
	
		if (storageDir.exists())
			return storageDir;
		else 
			if (storageDir.mkdirs())
				return storageDir;

		// Reached when the public directory could not be created, for example without external
		// storage access.
		storageDir = new File(getFilesDir(), MMOTO_DIR);
	
		if (storageDir.exists())
			return storageDir;
		else 
			if (storageDir.mkdirs())
				return storageDir;
			 
		Log.e(TAG, "Não foi possível criar diretório para fotos.");
		
		// Callers receive null here; requestDocument then skips the camera option.
		return null; 
	}
	
	/**
	 * Opens an image chooser for reqCode; when a camera app exists and a storage directory is
	 * available, the camera is offered alongside the gallery and writes to a temp file whose name
	 * starts with name.
	 */
	private void requestDocument(final String name, int reqCode) {
		// Get camera if exists
		boolean temCamera = false;

		PackageManager packageManager = getPackageManager();
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> list = packageManager
				.queryIntentActivities(takePictureIntent,
						PackageManager.MATCH_DEFAULT_ONLY);

		// MATCH_DEFAULT_ONLY limits the check to activities that can answer the implicit capture
		// intent.
		if (list.size() > 0 && getStorageDir() != null)
		{
			try
			{
				File outPutFile = File
						.createTempFile(name, JPEG_EXT, getStorageDir());

				// With EXTRA_OUTPUT the camera saves to this file and returns no data URI, which
				// is why onActivityResult falls back to scanning the directory.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outPutFile));

				temCamera = true;
			} catch (IOException e) {
				Log.e(TAG, "Não foi possível criar arquivo para foto"
						+ e.toString());
			}
		}

		// Gallery or file-provider picker for any image type that can be opened as a stream.
		Intent getPictureIntent = new Intent();
		getPictureIntent.setType("image/*");
		getPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
		getPictureIntent.addCategory(Intent.CATEGORY_OPENABLE);
		
		// The chooser lists the picker apps and adds the camera intent as an extra initial option;
		// without a camera only the picker is started.
		if (temCamera)
		{
			CharSequence pickTitle = getResources().getText(
					R.string.mmtboy_tt_escolha);
	
			Intent chooserIntent = Intent.createChooser(getPictureIntent,
						pickTitle);
							
			chooserIntent
					.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
							takePictureIntent});
			
			startActivityForResult(chooserIntent, reqCode);
		}
		else
		{
			startActivityForResult(getPictureIntent, reqCode);	
		}
		
	}
	
	/**
	 * Uploads one document image: maps the request code to a name prefix, the button to update and
	 * the remote file name, finds the file when no path is given, shrinks it and uploads it.
	 */
	private void sendDocument(int codigo, String fullFileName)
	{
		final TextView tvBtn;
		String mFileName;
		final int cod=codigo;
		String fileNameService = null;
		// Each known code sets the prefix, button and service name; the chassis cases leave
		// fileNameService null.
		switch (codigo)
		{
			case PreCadastroActivity.GET_CNH_DOCUMENT:
				mFileName = PreCadastroActivity.DOC_HAB;
				tvBtn = textViewBtHabilitacao1;
				fileNameService = Services.fileNameProfileCnh;
				break;
				
			case PreCadastroActivity.GET_CONDUMOTO_DOCUMENT:
				mFileName = PreCadastroActivity.DOC_COND;
				tvBtn = textViewBtCondumoto1;
				fileNameService = Services.fileNameProfileCondumoto;
				break;
				
			case PreCadastroActivity.GET_CHASSI_MOTOR_DOCUMENT:
				mFileName = PreCadastroActivity.DOC_CMOTOR;
				tvBtn = textViewBtChassiMotor1;
				break;
				
			case PreCadastroActivity.GET_CHASSI_QUADRO_DOCUMENT:
				mFileName = PreCadastroActivity.DOC_CQUADRO;
				tvBtn = textViewBtChassiQuadro1;
				break;
				
			case PreCadastroActivity.GET_COMP_ENDERECO_DOCUMENT:
				mFileName = PreCadastroActivity.DOC_CEND;
				tvBtn = textViewBtComprRes1;
				fileNameService = Services.fileNameProfileResid;
				break;
				
			case PreCadastroActivity.GET_FOTO_PERFIL_DOCUMENT:
				mFileName = PreCadastroActivity.DOC_PROFILE;
				tvBtn = btUploadFoto;
				fileNameService = Services.fileNameProfileImage;
				break;
				
			// Any other request code, such as the yes/no dialog code, sends nothing.
			default:
				return;
		}
		
		// Without a path, takes the last file in listFiles order whose name starts with the
		// document prefix; that order is not sorted by the code.
		if (fullFileName == null)
		{
			final String s = mFileName;
			
			FilenameFilter f = new FilenameFilter() 
			{
				@Override
				public boolean accept(File dir, String filename) 
				{
					return filename.startsWith(s);
				}
			};
			
			File mFileList[] = getStorageDir().listFiles(f);
	
			if (mFileList.length > 0)
				fullFileName = mFileList[mFileList.length-1].getAbsolutePath();
		}
		
		// Default target is the original file; it is replaced below only if scaling succeeds.
		File f =  new File(fullFileName);
		
		// Private app directory, so the compressed copy is not visible in the gallery.
		final File directory = getDir("imageDir", Context.MODE_PRIVATE);			        
        
        try
        {      
            // Scales to 600 by 800 when taller than wide and 800 by 600 otherwise; a 3000 by 4000
            // photo becomes 600 by 800, while a square one becomes 800 by 600. Aspect ratio is not
            // kept exactly.
            Bitmap myPic = BitmapFactory.decodeStream(new FileInputStream(f));
            int h = myPic.getHeight();
            int w = myPic.getWidth();
            if (h > w)
                myPic = Bitmap.createScaledBitmap(myPic, 600, 800, true);
            else
                myPic = Bitmap.createScaledBitmap(myPic, 800, 600, true);
            
            // Every document reuses the same compacted.jpg, so each upload overwrites the previous
            // copy.
            File f1 = new File(directory, "compacted.jpg");
            f1.createNewFile();
            
            FileOutputStream ostream = new FileOutputStream(f1);
            myPic.compress(Bitmap.CompressFormat.JPEG, 60, ostream);
            ostream.close();
            
            // Any exception while decoding or writing is swallowed and the unscaled original is
            // uploaded instead.
            f = f1;
        }
        catch (Exception e) 
        {}

		// On completion, restyles the button chosen by the switch and sets the sent flag for cod,
		// the same way the button callbacks do.
		final TaskDone td1 = new TaskDone() 
		{								
			@Override
			public void taskDone() {
				tvBtn.setEnabled(false);
				tvBtn.setText(R.string.mmtboy_enviado);
				tvBtn.setTextColor(getResources().getColor(R.color.MYMOTOBOY_PETROLBLUE));
				tvBtn.setBackgroundResource(R.drawable.btn_bkg_sent);
				switch (cod) {
				case PreCadastroActivity.GET_CNH_DOCUMENT:
					PreCadastroData.setHabilitacaoEnviada(true);
					break;
				case PreCadastroActivity.GET_CONDUMOTO_DOCUMENT:
					PreCadastroData.setCondumotoEnviado(true);
					break;
				case PreCadastroActivity.GET_CHASSI_MOTOR_DOCUMENT:
					PreCadastroData.setChassiMotorEnviado(true);
					break;
				case PreCadastroActivity.GET_CHASSI_QUADRO_DOCUMENT:
					PreCadastroData.setChassiQuadroEnviado(true);
					break;
				case PreCadastroActivity.GET_COMP_ENDERECO_DOCUMENT:
					PreCadastroData.setCompResidenciaEnviado(true);
					break;
				case PreCadastroActivity.GET_FOTO_PERFIL_DOCUMENT:
					PreCadastroData.setFotoPerfilEnviado(true);
					break;
				default:
					break;
				}
			}
		};
		// Uploads the scaled file, or the original when scaling failed, under the service name
		// chosen above.
		Services.getInstance(getApplicationContext()).uploadPreCadastroImage(this, td1, f, fileNameService);
	}
	
	/**
	 * Fills the form with sample values that pass every field check; the terms checkbox and
	 * documents still have to be done by hand.
	 */
	private void setaTeste()
	{
		etEmail.setText("@teste.example");
		etSenha.setText("ddd");
		edtNomel.setText("Fulano de Tal");
		edtCPFl.setText("012.345.678.90");
		edtRGl.setText("123.456.789-3");
		edtTelResl.setText("11 5555-0000");
		edtTelComl.setText("11 6666-0000");
		edtTelCel1.setText("11 9999-0000");
		edtModeloMoto1.setText("honda CBR 600");
		edtCorMoto1.setText("Azul");
		edtPlacaMoto1.setText("CCC-2424");
		
		edtRua1.setText("Rua Exemplo");
		edtNro1.setText("13");
		edtCompl1.setText("ap. 11");
		edtBairro1.setText("Bairro Exemplo");
		edtCEP1.setText("00000-000");
		edtCidade1.setText("São Paulo");
		edtUF1.setText("SP");
		
		edtAno.setText("2013");
		edtRenavam.setText("454545323232");
		edtCnh.setText("123454321");
	}
	
	/**
	 * Shows a message by starting the alert activity from Util rather than a dialog, so it can
	 * still appear after this activity finishes.
	 */
	private void alert(String msg) {
		startActivity(Util.getIntentForAlert(this, msg));
	}
	
	/**
	 * Resolves the string resource and delegates to the String overload.
	 */
	private void alert(int msgId) {
		alert(getResources().getText(msgId).toString());
	}
}
