/*
 * Shows the logged-in courier's profile header (name, bike, response rate, rating and photo) and a
 * history split into accepted and lost requests, with a left drawer menu and an optional banner.
 * onCreate wires the drawer items, fills the header from MyMotoboyData details and starts the
 * photo load, whose bitmap arrives through GetImageDone. It then shows a progress dialog and runs
 * an AsyncTask that calls getHistorico. When that finishes, onPostExecute builds one adapter for
 * each list and shows the accepted list, and the two tab labels then switch the ListView between
 * the adapters. onResume asks for a banner each time the screen returns to the foreground.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.art.iai.mymotoboy.adapter.AdapterReqAceitas;
import br.art.iai.mymotoboy.adapter.AdapterReqPerdidas;
import br.art.iai.mymotoboy.model.MMBanner;
import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.services.MMServiceOperationCompleted;
import br.art.iai.mymotoboy.services.MMServiceResponse;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.MyImageDownloader;
import br.art.iai.mymotoboy.util.UtilProgressDialog;

import java.util.Map;

public class HistoricoActivity extends Activity {
	private DrawerLayout mDrawer;
	ImageView ivMenu;
	LinearLayout llMenuPedidos;
	LinearLayout llMenuHistorico;
	LinearLayout llMenuMeuPerfil;
	LinearLayout llMenuEntreContato;
	LinearLayout llMenuSugestoes;

	LinearLayout llTitle;
	ImageView imgvMotoBoy;
	TextView tvNome;
	TextView tvMotoPlaca;
	TextView tvTaxaDeResposta;
	TextView tvPerdidas;
	TextView tvAceitas;
	ListView lvChamadas;
	RatingBar ratingBar;
	
	/**
	 * Both adapters stay null until the history fetch succeeds, because onPostExecute is the only
	 * place that creates them.
	 */
	AdapterReqAceitas aceitasAdapter;
	AdapterReqPerdidas perdidasAdapter;
	/**
	 * Filled from the "Aceitos" and "Perdidos" map entries. Either one is null if the returned map
	 * lacks that key.
	 */
	RequisicaoData[] listaAceitos;
	RequisicaoData[] listaPerdidos;
	
	/**
	 * Becomes visible only after a banner bitmap has been downloaded in onResume.
	 */
	ImageView imgvBanner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historico);
		mDrawer = (DrawerLayout) findViewById(R.id.drawer);
		// The listener tracks an opened flag: the first slide sets it and the drawer becoming
		// fully open clears it. The other drawer callbacks do nothing.
		mDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			boolean opened = false;
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				if (!opened) {
					opened = true;
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				opened = false;
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});

		ivMenu = (ImageView) findViewById(R.id.ivMenu1);
		ivMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawer.openDrawer(Gravity.LEFT);
			}
		});
		llMenuPedidos = (LinearLayout) findViewById(R.id.llMenuPedidos1);
		llMenuPedidos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawer.closeDrawer(Gravity.LEFT);
				// Pedidos closes the drawer and finishes this screen, which returns to whatever
				// activity launched it.
				HistoricoActivity.this.finish();
				
			}
		});
		llMenuHistorico = (LinearLayout) findViewById(R.id.llMenuHistorico1);
		llMenuHistorico.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Historico is the current screen, so this item only closes the drawer.
				mDrawer.closeDrawer(Gravity.LEFT);
			}
		});
		llMenuMeuPerfil = (LinearLayout) findViewById(R.id.llMenuMeuPerfil1);
		llMenuMeuPerfil.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawer.closeDrawer(Gravity.LEFT);
				// The profile screen is started before this one finishes, so the history screen is
				// not left on the back stack.
				HistoricoActivity.this.startActivity(new Intent(HistoricoActivity.this, EditarPerfilActivity.class));
				HistoricoActivity.this.finish();
			}
		});
		llMenuEntreContato = (LinearLayout) findViewById(R.id.llMenuEntreContato1);
		llMenuEntreContato.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawer.closeDrawer(Gravity.LEFT);
				// Builds an email intent with the "message/rfc822" type and a "Contato" subject,
				// then shows a chooser. If no activity can handle it, the inner catch shows a
				// short toast; any other exception falls to the outer catch and a long toast.
				try {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
					i.putExtra(Intent.EXTRA_SUBJECT, "Contato");
					try {
						HistoricoActivity.this.startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(HistoricoActivity.this, "Você não tem um client de email instalado.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception err) {
					Toast.makeText(HistoricoActivity.this, "Impossivel enviar email porque você não possui um client de email instalado.", Toast.LENGTH_LONG).show();
				}
			}
		});
		llMenuSugestoes = (LinearLayout) findViewById(R.id.llMenuSugestoes1);
		llMenuSugestoes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawer.closeDrawer(Gravity.LEFT);
				try {
					// Same email chooser as the contact item, but with the subject "Sugestão".
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
					i.putExtra(Intent.EXTRA_SUBJECT, "Sugestão");
					try {
						HistoricoActivity.this.startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(HistoricoActivity.this, "Você não tem um client de email instalado.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception err) {
					Toast.makeText(HistoricoActivity.this, "Impossivel enviar email porque você não possui um client de email instalado.", Toast.LENGTH_LONG).show();
				}
			}
		});
		final LinearLayout llMenuLogout = (LinearLayout) findViewById(R.id.llMenuLogout1);
		llMenuLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawer.closeDrawer(Gravity.LEFT);
				try {
					// Completion callback passed to logout. Its taskDone finishes this screen once
					// Services reports the logout done.
					TaskDone td = new TaskDone() {
						@Override
						public void taskDone() {
							HistoricoActivity.this.finish();
						}
					};
					Services.getInstance(getApplicationContext()).logout(HistoricoActivity.this, td, MyMotoboyData.getUsername());
					mDrawer.closeDrawer(Gravity.LEFT);
				} catch (Exception e) {

				}
			}
		});

		tvNome = (TextView)findViewById(R.id.textViewUserName1);
		tvMotoPlaca = (TextView)findViewById(R.id.textViewMotoId1);
		tvTaxaDeResposta = (TextView)findViewById(R.id.textViewTaxaResp1);
		tvPerdidas = (TextView)findViewById(R.id.tvPerdidas);
		tvAceitas = (TextView)findViewById(R.id.tvAceitas);
		imgvMotoBoy = (ImageView)findViewById(R.id.ivUserPicture1);
		lvChamadas = (ListView)findViewById(R.id.listViewRequisicoes1);
		ratingBar = (RatingBar)findViewById(R.id.ratingBarAvalBoy1);
		imgvBanner = (ImageView)findViewById(R.id.imgvBanner);
		
		// The whole header fill shares one try block, so the first exception skips every later
		// step. For example, if getMotoDetails() fails, the response rate, rating and photo load
		// never run, and nothing is shown to the user.
		try {
			tvNome.setText("Olá "+MyMotoboyData.getDetails().getName());
			tvMotoPlaca.setText(String.format("%s %s / Placa: %s", MyMotoboyData.getDetails().getMotoDetails().getModel(), MyMotoboyData.getDetails().getMotoDetails().getColor(), MyMotoboyData.getDetails().getMotoDetails().getPlate()));
			tvTaxaDeResposta.setText(MyMotoboyData.getDetails().getQuality());
			ratingBar.setProgress(MyMotoboyData.getDetails().getRating());
			// The photo loads asynchronously, and its bitmap reaches
			// GetImageDone.taskDone(Object), which sets imgvMotoBoy.
			Services.getInstance(getApplicationContext()).loadImage(this, false, new GetImageDone(), MyMotoboyData.getDetails().getPictureURL().toString());
		} catch (Exception e) {
		}
		
		tvPerdidas.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapters are compared by reference. Before the history has loaded,
				// getAdapter() and perdidasAdapter are both null, so a tap does nothing.
				if (lvChamadas.getAdapter() != perdidasAdapter) {
					lvChamadas.setAdapter(perdidasAdapter);
					tvPerdidas.setTextColor(getResources().getColor(R.color.MYMOTOBOY_LEMONGREEN));
					tvPerdidas.setBackgroundColor(getResources().getColor(R.color.MYMOTOBOY_DARKPETROLBLUE));
					tvAceitas.setTextColor(getResources().getColor(R.color.MYMOTOBOY_WHITE));
					tvAceitas.setBackgroundColor(getResources().getColor(R.color.MYMOTOBOY_PETROLBLUE));
				}
			}
		});
		
		tvAceitas.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the lost-tab handler: it swaps in the accepted adapter and reverses
				// the highlight colours.
				if (lvChamadas.getAdapter() != aceitasAdapter) {
					lvChamadas.setAdapter(aceitasAdapter);
					tvPerdidas.setTextColor(getResources().getColor(R.color.MYMOTOBOY_WHITE));
					tvPerdidas.setBackgroundColor(getResources().getColor(R.color.MYMOTOBOY_PETROLBLUE));
					tvAceitas.setTextColor( getResources().getColor(R.color.MYMOTOBOY_LEMONGREEN));
					tvAceitas.setBackgroundColor(getResources().getColor(R.color.MYMOTOBOY_DARKPETROLBLUE));
				}
			}
		});
		
		// The dialog is shown before the task starts and cancelled in onPostExecute, which runs
		// whether or not the fetch succeeded.
		final ProgressDialog progress = UtilProgressDialog.show(this, "MyMotoboy", "Aguarde. Carregando...");

		AsyncTask<Void, Void, Map<String,RequisicaoData[]>> asyncTask = new AsyncTask<Void, Void, Map<String,RequisicaoData[]>>() {

			@Override
			protected Map<String,RequisicaoData[]> doInBackground(Void... params) {
				// Runs off the main thread. A null return is treated as a failed fetch in
				// onPostExecute.
				return Services.getInstance(getApplicationContext()).getHistorico();
			}
			
			@Override
			protected void onPostExecute(Map<String, RequisicaoData[]> result) {
				if (progress != null) {
					try {
						// cancel can throw if the dialog's window is no longer attached, for
						// example after the activity has gone. The error is only logged so that
						// the result is still handled.
						progress.cancel();
					} catch (Exception e) {
						Log.e("MyMotoboy", "Ilegal cancel of window!!!");
					}
				}
				// On failure the user gets a toast and the screen closes, so it never shows
				// without adapters.
				if (result == null) {
					Toast.makeText(HistoricoActivity.this, "Erro ao buscar os dados. Verifique a sua conexão com a Internet e tente novamente.", Toast.LENGTH_LONG).show();
					HistoricoActivity.this.finish();
				} else {
					listaAceitos = result.get("Aceitos");
					listaPerdidos = result.get("Perdidos");
					
					aceitasAdapter = new AdapterReqAceitas(HistoricoActivity.this, R.layout.lista_requisicoes, listaAceitos);
					perdidasAdapter = new AdapterReqPerdidas(HistoricoActivity.this, R.layout.lista_perdidas, listaPerdidos);

					// The accepted list is shown first, with the same highlight colours the
					// accepted-tab handler applies, so later tab taps stay consistent.
					lvChamadas.setAdapter(aceitasAdapter);
					tvAceitas.setTextColor( getResources().getColor(R.color.MYMOTOBOY_LEMONGREEN));
					tvAceitas.setBackgroundColor(getResources().getColor(R.color.MYMOTOBOY_DARKPETROLBLUE));
					tvPerdidas.setTextColor(getResources().getColor(R.color.MYMOTOBOY_WHITE));
					tvPerdidas.setBackgroundColor(getResources().getColor(R.color.MYMOTOBOY_PETROLBLUE));
				}
			}
		};
		// Starts the fetch. The result is handled on the main thread in onPostExecute.
		asyncTask.execute();
	}

	/**
	 * Photo callback for loadImage. Only the one-argument taskDone does anything, and it expects
	 * the object to be a Bitmap.
	 */
	private class GetImageDone extends  TaskDone {
		@Override
		public void taskDone() {
		}

		@Override
		public void taskDone(Object obj) {
			Bitmap bm = (Bitmap)obj;
			imgvMotoBoy.setImageBitmap(bm);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The banner is requested again on every resume, not just once. The null check skips it
		// when the banner view was not found in the layout.
		if (imgvBanner != null) {
			Services.getInstance(getApplicationContext()).getBanner(new MMServiceOperationCompleted<MMBanner>() {
				@Override
				public void operationCompleted(final MMServiceResponse<MMBanner> response) {
					// A null errorMessage means success. On error the banner is left as it was.
					if (response.errorMessage == null) {
						// Downloads the banner image under the name "banner". The view is shown
						// and made clickable only when a non-null bitmap arrives.
						MyImageDownloader.getInstace().getImageForUrl("banner", response.serviceResponse.urlImage, new MyImageDownloader.GetImageResult() {
							@Override
							public void imageReceived(String fileName, String url, Bitmap bm) {
								if (bm != null) {
									imgvBanner.setVisibility(View.VISIBLE);
									imgvBanner.setImageBitmap(bm);
									 imgvBanner.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// The URL is read from the response captured in the
											// closure when the banner is tapped, and opened with
											// an ACTION_VIEW intent.
											String url = response.serviceResponse.urlBrowser;
											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setData(Uri.parse(url));
											HistoricoActivity.this.startActivity(i);
										}
									});
								}
							}
						}, HistoricoActivity.this, false);
					}
				}
			}, false, this);
		}
	}
	
}
