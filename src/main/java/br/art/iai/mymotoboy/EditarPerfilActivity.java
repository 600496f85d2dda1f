/*
 * Shows and edits the user's profile. onCreate wires a drawer menu, twenty text fields and four
 * image buttons. It then loads the profile in a background task and fills the fields from it. A
 * shared text watcher sets hasChanged on any edit, and four more watchers reformat the CPF and
 * phone fields as the user types. Saving copies the fields into profileData, posts it through
 * Services and reads a JSON status. Each image button records a slot in imageToUpload and opens
 * the picker, and onActivityResult passes the chosen file to uploadImage.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.model.ProfileData;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.UtilProgressDialog;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Every view field is looked up in onCreate before any watcher is attached, so the formatting
 * watchers below never see a null field reference.
 */
public class EditarPerfilActivity extends Activity {

    ImageView ivMenu;

    LinearLayout llMenuPedidos;
    LinearLayout llMenuHistorico;
    LinearLayout llMenuMeuPerfil;
    LinearLayout llMenuEntreContato;
    LinearLayout llMenuSugestoes;

    private DrawerLayout mDrawer;

    EditText etEmail;
    EditText etPassword;
    EditText etNome;
    EditText etCpf;
    EditText etCep;
    EditText etEndereco;
    EditText etCidade;
    EditText etUF;
    EditText etTelResid;
    EditText etTelComerc;
    EditText etTelCelular;
    EditText etRG;
    EditText etCNH;
    EditText etPlaca;
    EditText etModelo;
    EditText etCor;
    EditText etAno;
    EditText etRenavam;
    EditText etChassiMotor;
    EditText etChassiQuadro;

    ImageView imgvFoto;
    ImageView imgvBtFoto;
    ImageView imgvBtHabilitacao;
    ImageView imgvBtConduMoto;
    ImageView imgvBtComprResidencial;

    TextView tvHabilitacao;
    TextView tvCondumoto;
    TextView tvComprResidencial;

    Button btSalvar;

    ImageView ivBtSave;

    LinearLayout llTitle;

    /**
     * A single watcher is shared by all twenty fields; its sAnt works across fields because each
     * edit runs beforeTextChanged and then afterTextChanged on the same field before the next edit
     * starts.
     */
    private TextWatcher textWatcher;

    /**
     * Set by textWatcher on any edit that changes text, checked by the save click, and cleared
     * after the initial fill and after every save click.
     */
    private boolean hasChanged;
    /**
     * Mirrors the last argument given to enableViews; the save click does nothing while it is
     * false.
     */
    private boolean isEnabled;

    private static final int REQUEST_CODE = 6384; // onActivityResult request code
    /**
     * Request code of the image picker started by chooseImage; onActivityResult matches it to
     * start an upload.
     */
    private static final int SELECT_PHOTO = 1007;

    /**
     * Holds one of the four Services.fileNameProfile constants, set by the image button clicked
     * just before chooseImage; uploadImage sends it with the file, and its onPostExecute uses it
     * to choose which button to mark.
     */
    String imageToUpload = null;

    /**
     * Null until the load task returns; filled by that task, replaced by a successful upload's
     * result, and written into by the save click.
     */
    ProfileData profileData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_perfil);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer);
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
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawer.openDrawer(Gravity.LEFT);
            }
        });

        llMenuPedidos = (LinearLayout) findViewById(R.id.llMenuPedidos1);
        llMenuPedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(Gravity.LEFT);

                // Only closes this screen, so the activity below it on the back stack comes back
                // into view.
                EditarPerfilActivity.this.finish();
            }
        });

        llMenuHistorico = (LinearLayout) findViewById(R.id.llMenuHistorico1);
        llMenuHistorico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(Gravity.LEFT);

                Intent it = new Intent(EditarPerfilActivity.this, HistoricoActivity.class);
                startActivity(it);

                // Finishing after starting HistoricoActivity keeps this screen off the back stack,
                // so Back from the history does not return here.
                EditarPerfilActivity.this.finish();
            }
        });

        llMenuMeuPerfil = (LinearLayout) findViewById(R.id.llMenuMeuPerfil1);
        llMenuMeuPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is already on the profile screen, so this item only closes the drawer.
                mDrawer.closeDrawer(Gravity.LEFT);
            }
        });


        llMenuEntreContato = (LinearLayout) findViewById(R.id.llMenuEntreContato1);
        llMenuEntreContato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(Gravity.LEFT);

                // Entre em contato:
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to apps that handle email;
                    // recipient and subject are prefilled.
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] { "contato@empresa.example" });
                    i.putExtra(Intent.EXTRA_SUBJECT, "Contato");
                    try {
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        // ActivityNotFoundException means no app took the chooser intent; any
                        // other failure reaches the outer catch and shows a longer message.
                        Toast.makeText(EditarPerfilActivity.this, "Você não tem um client de email instalado.",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(
                            EditarPerfilActivity.this,
                            "Impossivel enviar email porque você não possui um client de email instalado.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        llMenuSugestoes = (LinearLayout) findViewById(R.id.llMenuSugestoes1);
        llMenuSugestoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(Gravity.LEFT);

                // Sugestões e elogios:
                try {
                    // Same mail intent as the contact item, differing only in its subject line.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] { "contato@empresa.example" });
                    i.putExtra(Intent.EXTRA_SUBJECT, "Sugestão");
                    try {
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(EditarPerfilActivity.this, "Você não tem um client de email instalado.",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(
                            EditarPerfilActivity.this,
                            "Impossivel enviar email porque você não possui um client de email instalado.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        LinearLayout llMenuLogout = (LinearLayout) findViewById(R.id.llMenuLogout1);
        llMenuLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(Gravity.LEFT);

                // Sair:
                try {
                    // Services runs this callback when logout finishes, and it closes this screen.
                    TaskDone td = new TaskDone() {
                        @Override
                        public void taskDone() {
                            EditarPerfilActivity.this.finish();
                        }
                    };
                    // The username comes from MyMotoboyData; any exception thrown here is caught
                    // and ignored, leaving the screen open.
                    Services.getInstance(getApplicationContext()).logout(EditarPerfilActivity.this, td,
                            MyMotoboyData.getUsername());
                    mDrawer.closeDrawer(Gravity.LEFT);
                } catch (Exception e) {
                }
            }
        });

        textWatcher = new TextWatcher() {

            private String sAnt;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the text before the edit, compared afterwards so that an edit
                // leaving the text the same, such as setText with an equal value, does not mark
                // the form changed.
                sAnt = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(sAnt)) {
                    hasChanged = true;
                }
            }
        };

        // Components:
        imgvFoto = (ImageView) findViewById(R.id.imgvFoto);
        imgvBtFoto = (ImageView) findViewById(R.id.imgvBtFoto);
        imgvBtHabilitacao = (ImageView) findViewById(R.id.imgvBtHabilitacao);
        imgvBtConduMoto = (ImageView) findViewById(R.id.imgvBtConduMoto);
        imgvBtComprResidencial = (ImageView) findViewById(R.id.imgvBtComprResidencial);

        ivBtSave = (ImageView) findViewById(R.id.ivBtSave);

        etEmail = (EditText) findViewById(R.id.etEmail);
        // All fields share textWatcher, so an edit in any one of them sets hasChanged.
        etEmail.addTextChangedListener(textWatcher);

        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.addTextChangedListener(textWatcher);

        etNome = (EditText) findViewById(R.id.etNome);
        etNome.addTextChangedListener(textWatcher);

        etCpf = (EditText) findViewById(R.id.etCpf);
        etCpf.addTextChangedListener(textWatcher);

        etCep = (EditText) findViewById(R.id.etCep);
        etCep.addTextChangedListener(textWatcher);

        etEndereco = (EditText) findViewById(R.id.etEndereco);
        etEndereco.addTextChangedListener(textWatcher);

        etCidade = (EditText) findViewById(R.id.etCidade);
        etCidade.addTextChangedListener(textWatcher);

        etUF = (EditText) findViewById(R.id.etUF);
        etUF.addTextChangedListener(textWatcher);

        etTelResid = (EditText) findViewById(R.id.etTelResid);
        etTelResid.addTextChangedListener(textWatcher);

        etTelComerc = (EditText) findViewById(R.id.etTelComerc);
        etTelComerc.addTextChangedListener(textWatcher);

        etTelCelular = (EditText) findViewById(R.id.etTelCelular);
        etTelCelular.addTextChangedListener(textWatcher);

        etRG = (EditText) findViewById(R.id.etRG);
        etRG.addTextChangedListener(textWatcher);

        etCNH = (EditText) findViewById(R.id.etCNH);
        etCNH.addTextChangedListener(textWatcher);

        etPlaca = (EditText) findViewById(R.id.etPlaca);
        etPlaca.addTextChangedListener(textWatcher);

        etModelo = (EditText) findViewById(R.id.etModelo);
        etModelo.addTextChangedListener(textWatcher);

        etCor = (EditText) findViewById(R.id.etCor);
        etCor.addTextChangedListener(textWatcher);

        etAno = (EditText) findViewById(R.id.etAno);
        etAno.addTextChangedListener(textWatcher);

        etRenavam = (EditText) findViewById(R.id.etRenavam);
        etRenavam.addTextChangedListener(textWatcher);

        etChassiMotor = (EditText) findViewById(R.id.etChassiMotor);
        etChassiMotor.addTextChangedListener(textWatcher);

        etChassiQuadro = (EditText) findViewById(R.id.etChassiQuadro);
        etChassiQuadro.addTextChangedListener(textWatcher);

        tvHabilitacao = (TextView) findViewById(R.id.tvHabilitacao);
        tvCondumoto = (TextView) findViewById(R.id.tvCondumoto);
        tvComprResidencial = (TextView) findViewById(R.id.tvComprResidencial);

        // The formatting watchers are added after textWatcher, so their own setText calls also
        // pass through textWatcher, which then sees the reformatted text.
        etCpf.addTextChangedListener(twCpf);

        etTelCelular.addTextChangedListener(twTelCelular);

        etTelComerc.addTextChangedListener(twTelComerc);

        etTelResid.addTextChangedListener(twTelResid);

        // Cleared here because the listeners are attached and no profile text has been loaded yet;
        // the load task clears it again after its setText calls.
        hasChanged = false;

        // Fields are editable only when the stored details report mCadastroActive as false;
        // otherwise the screen is read-only and the save button is hidden.
        enableViews(!MyMotoboyData.getDetails().mCadastroActive);

        // Events:
        imgvBtFoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each image button only records its slot and opens the picker; the upload itself
                // starts from onActivityResult.
                imageToUpload = Services.fileNameProfileImage;
                chooseImage();
            }
        });

        imgvBtHabilitacao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imageToUpload = Services.fileNameProfileCnh;
                chooseImage();
            }
        });

        imgvBtConduMoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imageToUpload = Services.fileNameProfileCondumoto;
                chooseImage();
            }
        });

        imgvBtComprResidencial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imageToUpload = Services.fileNameProfileResid;
                chooseImage();
            }
        });

        ivBtSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isEnabled is false on a read-only profile, and enableViews also hides this
                // button in that state.
                if (isEnabled) {
                    // Every field is written into profileData, so nothing is saved while the
                    // load task has brought none.
                    if (hasChanged && profileData != null) {
                        profileData.email = etEmail.getText().toString();
                        // A blank password field leaves the loaded senha as it was, so saving
                        // without typing a new password keeps the old one.
                        if (etPassword.getText().toString() != null && !etPassword.getText().toString().equals("")) {
                            profileData.senha = etPassword.getText().toString();
                        }
                        profileData.nome = etNome.getText().toString();
                        profileData.cpf = etCpf.getText().toString();
                        profileData.cep = etCep.getText().toString();
                        profileData.endereco = etEndereco.getText().toString();
                        profileData.cidade = etCidade.getText().toString();
                        profileData.uf = etUF.getText().toString();
                        profileData.telResid = etTelResid.getText().toString();
                        profileData.telComerc = etTelComerc.getText().toString();
                        profileData.telCel = etTelCelular.getText().toString();
                        profileData.rg = etRG.getText().toString();
                        profileData.cnh = etCNH.getText().toString();
                        profileData.placa = etPlaca.getText().toString();
                        profileData.modelo = etModelo.getText().toString();
                        profileData.cor = etCor.getText().toString();
                        profileData.ano = etAno.getText().toString();
                        profileData.renavam = etRenavam.getText().toString();
                        profileData.chassiMotor = etChassiMotor.getText().toString();
                        profileData.chassiQuadro = etChassiQuadro.getText().toString();

                        // profileData now holds every field value; updateProfile sends it from a
                        // background task.
                        updateProfile();
                    }
                    // Cleared whether or not a save started, so a further click with no new edits
                    // sends nothing.
                    hasChanged = false;
                }
            }
        });

        // Busca os dados do Perfil:
        final ProgressDialog progress = UtilProgressDialog.show(EditarPerfilActivity.this, "MyMotoboy",
                "Aguarde. Carregando...");
        // Loads the profile off the UI thread; the progress dialog created just above stays up
        // until onPostExecute cancels it.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... args) {
                // Assigned on the background thread and read afterwards in onPostExecute on the UI
                // thread.
                profileData = Services.getInstance(getApplicationContext()).getProfileData();

                return (profileData != null);
            }

            @Override
            protected void onPostExecute(Boolean sucesso) {
                if (progress != null) {
                    progress.cancel();
                }

                // The photo is fetched separately from profileData.imageUrl and delivered to
                // GetImageDone, which sets imgvFoto; exceptions while starting that load are
                // ignored.
                if (profileData != null) {
                    // Load image:
                    try {
                        Services.getInstance(getApplicationContext()).loadImage(EditarPerfilActivity.this, false,
                                new GetImageDone(), profileData.imageUrl);
                    } catch (Exception e) {
                    }
                }

                // A null profile gives false here, so the fields stay empty and only the error
                // toast appears.
                if (!sucesso) {
                    Toast.makeText(
                            EditarPerfilActivity.this,
                            "Erro ao atualizar os dados. Verifique a sua conexão com a Internet e tente novamente.",
                            Toast.LENGTH_LONG).show();
                } else {
                    etEmail.setText(profileData.email);
                    // The stored password is never shown; the hint signals that one exists, and
                    // leaving the field empty keeps it on save.
                    etPassword.setHint("********");
                    etNome.setText(profileData.nome);
                    etCpf.setText(profileData.cpf);
                    etCep.setText(profileData.cep);
                    etEndereco.setText(profileData.endereco);
                    etCidade.setText(profileData.cidade);
                    etUF.setText(profileData.uf);
                    etTelResid.setText(profileData.telResid);
                    etTelComerc.setText(profileData.telComerc);
                    etTelCelular.setText(profileData.telCel);
                    etRG.setText(profileData.rg);
                    etCNH.setText(profileData.cnh);
                    etPlaca.setText(profileData.placa);
                    etModelo.setText(profileData.modelo);
                    etCor.setText(profileData.cor);
                    etAno.setText(profileData.ano);
                    etRenavam.setText(profileData.renavam);
                    etChassiMotor.setText(profileData.chassiMotor);
                    etChassiQuadro.setText(profileData.chassiQuadro);

                    // Each setText above fired textWatcher and set hasChanged, so it is reset here
                    // so the freshly loaded values count as unchanged.
                    hasChanged = false;
                }

            }
        };
        asyncTask.execute();

    }

    /*
     * Habilita/Desabilita os views, dependendo do parâmetro da chamada.
     */
    private void enableViews(boolean enabled) {
        // Recorded for the save click, which checks it before copying any field.
        isEnabled = enabled;

        etEmail.setEnabled(enabled);
        etPassword.setEnabled(enabled);
        etNome.setEnabled(enabled);
        etCpf.setEnabled(enabled);
        etCep.setEnabled(enabled);
        etEndereco.setEnabled(enabled);
        etCidade.setEnabled(enabled);
        etUF.setEnabled(enabled);
        etTelResid.setEnabled(enabled);
        etTelComerc.setEnabled(enabled);
        etTelCelular.setEnabled(enabled);
        etRG.setEnabled(enabled);
        etCNH.setEnabled(enabled);
        etPlaca.setEnabled(enabled);
        etModelo.setEnabled(enabled);
        etCor.setEnabled(enabled);
        etAno.setEnabled(enabled);
        etRenavam.setEnabled(enabled);
        etChassiMotor.setEnabled(enabled);
        etChassiQuadro.setEnabled(enabled);

        // When disabling, focus is taken from every field so no disabled field keeps keyboard
        // focus.
        if (!enabled) {
            etEmail.clearFocus();
            etPassword.clearFocus();
            etNome.clearFocus();
            etCpf.clearFocus();
            etCep.clearFocus();
            etEndereco.clearFocus();
            etCidade.clearFocus();
            etUF.clearFocus();
            etTelResid.clearFocus();
            etTelComerc.clearFocus();
            etTelCelular.clearFocus();
            etRG.clearFocus();
            etCNH.clearFocus();
            etPlaca.clearFocus();
            etModelo.clearFocus();
            etCor.clearFocus();
            etAno.clearFocus();
            etRenavam.clearFocus();
            etChassiMotor.clearFocus();
            etChassiQuadro.clearFocus();
        }

        // GONE rather than INVISIBLE, so the hidden password field, upload buttons and their
        // labels take no space in the read-only layout.
        int viewsVisiblity = (enabled) ? View.VISIBLE : View.GONE;

        etPassword.setVisibility(viewsVisiblity);
        imgvBtFoto.setVisibility(viewsVisiblity);
        imgvBtHabilitacao.setVisibility(viewsVisiblity);
        imgvBtConduMoto.setVisibility(viewsVisiblity);
        imgvBtComprResidencial.setVisibility(viewsVisiblity);

        tvHabilitacao.setVisibility(viewsVisiblity);
        tvCondumoto.setVisibility(viewsVisiblity);
        tvComprResidencial.setVisibility(viewsVisiblity);

        ivBtSave.setVisibility((enabled) ? View.VISIBLE : View.GONE);
        // The save icon is used when the screen is editable and the edit icon otherwise, while the
        // line above shows the button only when editable.
        int imageResource = (enabled) ? R.drawable.mmtboy_save : R.drawable.mmtboy_edit;
        ivBtSave.setImageResource(imageResource);
    }

    /*
     * Processa o evento do TextChanged do CPF.
     */
    TextWatcher twCpf = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // Detached while rewriting so the setText below does not call this watcher again and
            // recurse; it is reattached at the end.
            etCpf.removeTextChangedListener(twCpf);

            // Only digits are kept, so earlier separators are stripped and the whole value is
            // rebuilt on every edit.
            String cpf = s.toString().replaceAll("[^\\d]", "");
            if (cpf.length() > 11) {
                // Capped at 11 digits, the length of a CPF number.
                cpf = cpf.substring(0, 11);
            }
            String cpfFormatado = "";
            // Example: 12345678901 gives 123.456.789-01, with a dot before indexes 3 and 6 and a
            // dash before index 9; an empty value gives an empty field.
            for (int i = 0; i < cpf.length(); i++) {
                if (i == 3 || i == 6) {
                    cpfFormatado += ".";
                }
                if (i == 9) {
                    cpfFormatado += "-";
                }
                cpfFormatado += cpf.charAt(i);
            }
            etCpf.setText(cpfFormatado);
            // setText moves the caret, so it is put back at the end of the formatted text.
            etCpf.setSelection(cpfFormatado.length());

            etCpf.addTextChangedListener(twCpf);
        }
    };

    /*
     * Processa o evento do TextChanged do Celular.
     */
    TextWatcher twTelCelular = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // Same pattern as twCpf: detach, rewrite, move the caret to the end and reattach.
            etTelCelular.removeTextChangedListener(twTelCelular);

            // Digits and dots both survive this filter, and the 11-character cap counts any dots
            // too.
            String tel = s.toString().replaceAll("[^\\d.]", "");
            if (tel.length() > 11) {
                tel = tel.substring(0, 11);
            }
            String telFormatado = "";
            // (##) #####-####
            for (int i = 0; i < tel.length(); i++) {
                if (i == 0) {
                    telFormatado += "(";
                }
                if (i == 2) {
                    telFormatado += ") ";
                }
                if (i == 7) {
                    telFormatado += "-";
                }
                telFormatado += tel.charAt(i);
            }
            etTelCelular.setText(telFormatado);
            etTelCelular.setSelection(telFormatado.length());

            etTelCelular.addTextChangedListener(twTelCelular);
        }
    };

    /*
     * Processa o evento do TextChanged do Telefone Comercial.
     */
    TextWatcher twTelComerc = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            etTelComerc.removeTextChangedListener(twTelComerc);

            // Same filter as the mobile field but capped at 10 characters, one fewer than the
            // mobile number.
            String tel = s.toString().replaceAll("[^\\d.]", "");
            if (tel.length() > 10) {
                tel = tel.substring(0, 10);
            }
            String telFormatado = "";
            // (##) 0000-0000
            for (int i = 0; i < tel.length(); i++) {
                if (i == 0) {
                    telFormatado += "(";
                }
                if (i == 2) {
                    telFormatado += ") ";
                }
                if (i == 6) {
                    telFormatado += "-";
                }
                telFormatado += tel.charAt(i);
            }
            etTelComerc.setText(telFormatado);
            etTelComerc.setSelection(telFormatado.length());

            etTelComerc.addTextChangedListener(twTelComerc);
        }
    };

    /*
     * Processa o evento do TextChanged do Telefone Residencial.
     */
    TextWatcher twTelResid = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            etTelResid.removeTextChangedListener(twTelResid);

            // Same rules as twTelComerc: at most 10 characters and the dash before index 6.
            String tel = s.toString().replaceAll("[^\\d.]", "");
            if (tel.length() > 10) {
                tel = tel.substring(0, 10);
            }
            String telFormatado = "";
            // (##) 0000-0000
            for (int i = 0; i < tel.length(); i++) {
                if (i == 0) {
                    telFormatado += "(";
                }
                if (i == 2) {
                    telFormatado += ") ";
                }
                if (i == 6) {
                    telFormatado += "-";
                }
                telFormatado += tel.charAt(i);
            }
            etTelResid.setText(telFormatado);
            etTelResid.setSelection(telFormatado.length());

            etTelResid.addTextChangedListener(twTelResid);
        }
    };

    /**
     * Inicia a activity para selecionar uma imagem no gerenciador de arquivos
     * do sistema operacional Android.
     */
    private void chooseImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /*
     * Atualiza os dados do Perfil.
     */
    private void updateProfile() {
        final ProgressDialog progress = UtilProgressDialog.show(EditarPerfilActivity.this, "MyMotoboy",
                "Aguarde. Salvando...");
        // Sends the current profileData on a background thread and reports the outcome with a
        // toast; the service reply is a string expected to hold JSON.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... args) {
                return Services.getInstance(getApplicationContext()).updateProfile(profileData);
            }

            @Override
            protected void onPostExecute(String result) {
                if (progress != null) {
                    progress.cancel();
                }

                // Verifica resultados:

                boolean ok = false;
                try {
                    // Any parse failure or missing status key leaves ok false, and only a status
                    // of exactly 42 counts as success.
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    if (status == 42) {
                        ok = true;
                    }

                } catch (Exception e1) {
                }

                if (!ok) {
                    // The raw service reply is logged so a failed save can be traced.
                    Log.d("MyMotoboy", "Save profile error. Got from service: " + result);

                    Toast.makeText(EditarPerfilActivity.this, "Erro ao salvar o seu perfil!", Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(EditarPerfilActivity.this, "Perfil salvo com sucesso!", Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /*
     * Faz o upload da Imagem para o servidor:
     */
    void uploadImage(final File imageFile) {
        // The progress dialog reuses the loading text and is cancelled in onPostExecute whatever
        // the outcome.
        final ProgressDialog progress = UtilProgressDialog
                .show(EditarPerfilActivity.this, "MyMotoboy", "Aguarde. Carregando...");
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... args) {
                // Upload:
                ProfileData pd = Services.getInstance(getApplicationContext()).updateProfileImage(imageFile,
                        imageToUpload);
                // A non-null profile from the service means success: it replaces profileData, so
                // the reload below uses its imageUrl, and "OK" signals success to onPostExecute.
                String retorno;
                if (pd != null) {
                    profileData = pd;
                    retorno = "OK";
                } else {
                    retorno = null;
                }

                return retorno;
            }

            @Override
            protected void onPostExecute(String result) {
                if (progress != null) {
                    progress.cancel();
                }
                // The slot is chosen by imageToUpload, the value set by the last button clicked.
                // After an upload that worked, its button shows the sent icon and loses its click
                // listener, so that slot cannot be picked again on this screen.
                if (result != null) {
                    if (imageToUpload.equals(Services.fileNameProfileImage)) {
                        imgvBtFoto.setImageResource(R.drawable.mmtboy_enviado);
                        imgvBtFoto.setOnClickListener(null);

                    } else if (imageToUpload.equals(Services.fileNameProfileCnh)) {
                        imgvBtHabilitacao.setImageResource(R.drawable.mmtboy_enviado);
                        imgvBtHabilitacao.setOnClickListener(null);

                    } else if (imageToUpload.equals(Services.fileNameProfileCondumoto)) {
                        imgvBtConduMoto.setImageResource(R.drawable.mmtboy_enviado);
                        imgvBtConduMoto.setOnClickListener(null);

                    } else if (imageToUpload.equals(Services.fileNameProfileResid)) {
                        imgvBtComprResidencial.setImageResource(R.drawable.mmtboy_enviado);
                        imgvBtComprResidencial.setOnClickListener(null);
                    }
                }

                // On failure the button keeps its icon and listener, so the user can pick an image
                // for that slot again.
                if (result == null) {
                    Toast.makeText(
                            EditarPerfilActivity.this,
                            "Erro ao subir a imagem. Por favor, verifique a conexão com a Internet e tente novamente.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Load image:
                    try {
                        // Reloads the photo from the updated profileData.imageUrl, so imgvFoto
                        // refreshes after every successful upload, whichever slot it was.
                        Services.getInstance(getApplicationContext()).loadImage(EditarPerfilActivity.this, false,
                                new GetImageDone(), profileData.imageUrl);
                    } catch (Exception e) {
                    }
                }

            }
        };
        asyncTask.execute();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code; SELECT_PHOTO is the only branch that starts an upload.
        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    final Uri selectedImage = data.getData();
                    // FileUtils turns the content Uri into a file path so uploadImage can send it
                    // as a File.
                    String path = FileUtils.getPath(this, selectedImage);
                    File imageFile = new File(path);
                    uploadImage(imageFile);

                }
                break;
            // This branch only shows the selected file's path in a toast and logs any error raised
            // while resolving it.
            case REQUEST_CODE:

                // If the file selection was successful
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Get the URI of the selected file
                        final Uri uri = data.getData();

                        try {
                            String path = FileUtils.getPath(this, uri);
                            Toast.makeText(this, "File Selected: " + path, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Log.e("FileSelectorTestActivity", "File select error", e);
                        }
                    }
                    break;
                }
        }
        // The superclass is called for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback passed to Services.loadImage by both the initial load and each upload; only the
     * Object variant acts, casting its argument to Bitmap and showing it in imgvFoto.
     */
    private class GetImageDone extends TaskDone {

        @Override
        public void taskDone() {
        }

        @Override
        public void taskDone(Object obj) {
            Bitmap bm = (Bitmap) obj;
            imgvFoto.setImageBitmap(bm);
        }
    }
}
