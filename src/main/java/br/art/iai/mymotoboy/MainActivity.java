/*
 * Starts the courier app. onCreate wires up the drawer, the active switch and the request list,
 * registers for refresh broadcasts and, if a login is saved, logs in again. loggedIn then fills
 * the header and either jumps to the delivery in progress or loads the list. refreshList fetches
 * requests in a background task and installs the adapter for the user's kind. mTick moves each
 * visible row's countdown only between onResume and onPause. onResume sends a user with no login
 * to the login screen, and its result comes back through onActivityResult.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.art.iai.mymotoboy.adapter.AdapterRequisicaoSuperUser;
import br.art.iai.mymotoboy.adapter.AdapterRequisicoes;
import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.services.DoInBackgroundObject;
import br.art.iai.mymotoboy.services.MMGeoService;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.SrvGCM;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.ReadAndWriteObjectToFile;
import br.art.iai.mymotoboy.util.Util;

import java.io.File;

/**
 * Launcher screen. It logs the courier in (again, when a login is saved) and lists the open
 * requests, with the drawer menu and profile header of the history screen plus the active switch.
 */
public class MainActivity extends Activity {
	/**
	 * Set in onCreate. Services, the data model and the alert paths reach the app through it.
	 */
	public static MainActivity currentInstace;
	/**
	 * True only between onResume and onPause; push messages come here only while it is true.
	 */
	public static boolean isVisible = false;

	private DrawerLayout mDrawer;
	ImageView imgvMotoBoy;
	ImageView ivAtivo;
	TextView tvNome;
	TextView tvMotoPlaca;
	TextView tvTaxaDeResposta;
	RatingBar ratingBar;
	ListView lvRequisicoes;

	// Kept so the location client is not finalized (and disconnected) before it reports.
	MMGeoService gs;

	/**
	 * Main-thread handler. mTick is posted and removed through it, so ticks stop while the screen
	 * is paused.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Moves the countdown of the visible rows once a second. With no adapter there are no rows.
	 */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// The adapter is read on every tick because refreshList and cancelList replace it.
			ListAdapter ad = lvRequisicoes.getAdapter();
			for (int i = 0; i < lvRequisicoes.getChildCount(); i++) {
				// List views reuse their child views, so a child's adapter position is its index
				// plus the first visible position: with rows 3 to 6 shown, child 0 is position 3.
				int pos = lvRequisicoes.getFirstVisiblePosition() + i;
				if (ad instanceof AdapterRequisicoes)
					((AdapterRequisicoes) ad).refreshProgBar(pos, lvRequisicoes.getChildAt(i));
				else
					((AdapterRequisicaoSuperUser) ad).refreshProgBar(pos, lvRequisicoes.getChildAt(i));
			}
			// Reposts itself every second. onPause removes the pending post, which ends the chain.
			mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Push messages forwarded by SrvGCMIntentService. The type travels as text; type 5 carries a
	 * message to show. Every type reloads the list.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MyMotoboy", "Broadcast received, type: " + intent.getStringExtra(Util.INTENT_NOT_TYPE));
			// The constant is turned into text because the extra arrives as a String. Comparing
			// from the constant's side gives false, not an exception, when the extra is missing.
			if (("" + Util.INT_TYPE_NOTSEL).equals(intent.getStringExtra(Util.INTENT_NOT_TYPE))) {
				startActivity(Util.getIntentForAlert(MainActivity.this, intent.getStringExtra(Util.INTENT_MSG_SHOW)));
			}
			refreshList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First, because saving the login state already goes through this instance.
		currentInstace = this;
		setContentView(R.layout.activity_main);
		// The model is set up with this context before retrieveState reads the Bundle, which is
		// null on a first start.
		MyMotoboyData.get(this);
		MyMotoboyData.retrieveState(savedInstanceState);
		SrvGCM.checkPlayServices(this);
		gs = new MMGeoService(this, null);

		mDrawer = (DrawerLayout) findViewById(R.id.drawer);
		findViewById(R.id.ivMenu1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawer.openDrawer(Gravity.LEFT);
			}
		});
		// One listener for every drawer item. "Pedidos" is this screen, so it only closes the
		// drawer. This screen stays below the ones it opens, since it is the root.
		OnClickListener menu = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawer.closeDrawer(Gravity.LEFT);
				int id = v.getId();
				if (id == R.id.llMenuHistorico1) {
					startActivity(new Intent(MainActivity.this, HistoricoActivity.class));
				} else if (id == R.id.llMenuMeuPerfil1) {
					startActivity(new Intent(MainActivity.this, EditarPerfilActivity.class));
				} else if (id == R.id.llMenuEntreContato1) {
					sendMail("Contato");
				} else if (id == R.id.llMenuSugestoes1) {
					sendMail("Sugestão");
				} else if (id == R.id.llMenuLogout1) {
					// The login screen opens only when logout reports completion.
					TaskDone td = new TaskDone() {
						@Override
						public void taskDone() {
							startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), Util.LOGIN);
						}
					};
					Services.getInstance(getApplicationContext()).logout(MainActivity.this, td, MyMotoboyData.getUsername());
				}
			}
		};
		findViewById(R.id.llMenuPedidos1).setOnClickListener(menu);
		findViewById(R.id.llMenuHistorico1).setOnClickListener(menu);
		findViewById(R.id.llMenuMeuPerfil1).setOnClickListener(menu);
		findViewById(R.id.llMenuEntreContato1).setOnClickListener(menu);
		findViewById(R.id.llMenuSugestoes1).setOnClickListener(menu);
		findViewById(R.id.llMenuLogout1).setOnClickListener(menu);

		tvNome = (TextView)findViewById(R.id.textViewUserName1);
		tvMotoPlaca = (TextView)findViewById(R.id.textViewMotoId1);
		tvTaxaDeResposta = (TextView)findViewById(R.id.textViewTaxaResp1);
		imgvMotoBoy = (ImageView)findViewById(R.id.ivUserPicture1);
		ratingBar = (RatingBar)findViewById(R.id.ratingBarAvalBoy1);

		// The switch sends the opposite state and changes the flag only once the server accepts.
		ivAtivo = (ImageView)findViewById(R.id.ivAtivo1);
		ivAtivo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Held final so the callback applies the state that was sent. Two taps before an
				// answer send the same state twice, since the flag has not changed yet.
				final boolean ativo = !MyMotoboyData.getDetails().isActive();
				TaskDone td = new TaskDone() {
					@Override
					public void taskDone() {
						MyMotoboyData.getDetails().setIsActive(ativo);
						MyMotoboyData.saveInactiveState();
						showAtivo();
					}
				};
				Services.getInstance(getApplicationContext()).setStatus(MainActivity.this, td, ativo);
			}
		});
		// Drawn from the stored flag before any login answer; loggedIn draws it again.
		showAtivo();

		// A tap on a request opens its map: here, pickup and destinations, or only pickup to the
		// first destination while no position is known.
		lvRequisicoes = (ListView)findViewById(R.id.listViewRequisicoes1);
		lvRequisicoes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RequisicaoData req = (RequisicaoData) parent.getItemAtPosition(position);
				Location l = MMGeoService.lastLocation;
				Intent it = new Intent(MainActivity.this, MapActivity.class);
				// With lastLocation null the type is 0 and no coordinates are sent; otherwise the
				// type is -1 and both coordinates go along as strings.
				it.putExtra(Util.INTENT_MAPPARAM_REQUEST_TYPE, l == null ? 0 : -1);
				it.putExtra(Util.INTENT_MAPPARAM_EXTRA_JSONREQ, req.getJSON().toString());
				if (l != null) {
					it.putExtra(Util.INTENT_MAPPARAM_LOCAL_LAT, "" + l.getLatitude());
					it.putExtra(Util.INTENT_MAPPARAM_LOCAL_LONG, "" + l.getLongitude());
				}
				startActivity(it);
			}
		});

		// The receiver stays registered from here until onDestroy, including while other screens
		// cover this one.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(Util.BROADCAST_REFRESH_MAIN));

		// A saved login logs in again without showing errors; otherwise onResume opens the login
		// screen.
		if (MyMotoboyData.isUserLogged()) {
			TaskDone td = new TaskDone() {
				@Override
				public void taskDone() {
					loggedIn();
				}
			};
			// loggedIn runs only from td, once the login call reports completion.
			Services.getInstance(getApplicationContext()).login(this, td, MyMotoboyData.getUsername(), MyMotoboyData.getPasswd(), false);
		}
	}

	/**
	 * After a login: fills the header, then opens the delivery in progress (states 5 to 7) or
	 * lists the open requests.
	 */
	private void loggedIn() {
		showAtivo();
		// As in the history screen, a missing profile value skips the rest of the header.
		try {
			tvNome.setText("Olá "+MyMotoboyData.getDetails().getName());
			tvMotoPlaca.setText(String.format("%s %s / Placa: %s", MyMotoboyData.getDetails().getMotoDetails().getModel(), MyMotoboyData.getDetails().getMotoDetails().getColor(), MyMotoboyData.getDetails().getMotoDetails().getPlate()));
			tvTaxaDeResposta.setText(MyMotoboyData.getDetails().getQuality());
			ratingBar.setProgress(MyMotoboyData.getDetails().getRating());
			Services.getInstance(getApplicationContext()).loadImage(this, false, new TaskDone() {
				@Override
				public void taskDone(Object obj) {
					imgvMotoBoy.setImageBitmap((Bitmap)obj);
				}
			}, MyMotoboyData.getDetails().getPictureURL().toString());
		} catch (Exception e) {
		}

		// A delivery in progress comes first and the list is left as it was. onResume reloads the
		// list once getRequisicaoFeita is set and no delivery is in progress.
		if (deliveryInProgress()) {
			Intent it = new Intent(this, EntregaActivity.class);
			it.putExtra(Util.INTENT_EXTRA_ID, MyMotoboyData.getCurReqId());
			startActivity(it);
		} else {
			refreshList();
		}
	}

	private static boolean deliveryInProgress() {
		int st = MyMotoboyData.getCurState();
		// Inclusive range: any state before acceptance or after collection counts as no delivery
		// in progress.
		return st >= MyMotoboyData.STATE_ACCEPTED_BY_USER && st <= MyMotoboyData.STATE_COLLECTED_BY_MTBOY;
	}

	private void showAtivo() {
		// Both the switch callback and loggedIn call this to redraw from the stored flag.
		ivAtivo.setImageResource(MyMotoboyData.getDetails().isActive() ? R.drawable.mmtboy_sim : R.drawable.mmtboy_nao);
	}

	/**
	 * Mail chooser of the contact and suggestion items, sent as the history screen sends it.
	 */
	private void sendMail(String subject) {
		// The outer catch covers failures while building the intent. The inner one covers a device
		// with no app that can handle the chooser.
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			try {
				startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(this, "Você não tem um client de email instalado.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception err) {
			Toast.makeText(this, "Impossivel enviar email porque você não possui um client de email instalado.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fetches the open requests off the main thread. A String result is the error to show.
	 */
	public void refreshList() {
		// Only the network call is in doInBackground; all view work happens in the listener set
		// below.
		DoInBackgroundObject asyncTask = new DoInBackgroundObject(this, false) {
			@Override
			protected Object doInBackground(Void... params) {
				return Services.getInstance(getApplicationContext()).getRequests(MainActivity.this);
			}
		};
		// With no connection nothing is fetched, the task never runs and the current adapter
		// stays.
		if (asyncTask.isConnected()) {
			asyncTask.setListener(new TaskDone() {
				@Override
				public void taskDone(Object result) {
					// A String is an error text. Anything else is cast to the request array, so
					// getRequests must return one of the two.
					if (result instanceof String) {
						startActivity(Util.getIntentForAlert(MainActivity.this, (String) result));
					} else if (MyMotoboyData.isSuperUser()) {
						lvRequisicoes.setAdapter(new AdapterRequisicaoSuperUser(MainActivity.this, R.layout.lista_requisicao_superuser, (RequisicaoData[]) result, MainActivity.this));
					} else {
						lvRequisicoes.setAdapter(new AdapterRequisicoes(MainActivity.this, R.layout.lista_requisicoes, (RequisicaoData[]) result, MainActivity.this));
					}
				}
			});
			asyncTask.execute();
		}
	}

	/**
	 * After an accept the offer waits for the client, so nothing is listed.
	 */
	public void cancelList() {
		// With a null adapter the list has no children, so mTick does nothing.
		lvRequisicoes.setAdapter(null);
	}

	/**
	 * Offline: opens the delivery cached by Services.getRequest, if there is one.
	 */
	public void showCachePedido() {
		// The name is shared with the code that writes this cache. The file holds the JSON text,
		// which toString hands to RequisicaoData.
		File fdp = new File(getFilesDir(), "pedidoAtualCache.bin");
		if (fdp.exists()) {
			try {
				// The static field hands the request to PedidoCacheActivity before it starts. A
				// file that can't be read only logs, and no screen opens.
				PedidoCacheActivity.requisicao = new RequisicaoData(ReadAndWriteObjectToFile.readObjectFromFile(fdp).toString());
				startActivity(new Intent(this, PedidoCacheActivity.class));
			} catch (Exception e) {
				Log.e("MyMotoboy", "Pedido em cache ilegível: " + e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only LOGIN results and successful VALOR results are handled; any other request code is
		// ignored.
		if (requestCode == Util.LOGIN) {
			// Leaving the login screen without logging in closes the app. A login undone meanwhile
			// (back on the SMS screen) leaves it to onResume, which opens the login screen again.
			if (resultCode != RESULT_OK)
				finish();
			else if (MyMotoboyData.isUserLogged())
				loggedIn();
		} else if (requestCode == Util.VALOR && resultCode == RESULT_OK) {
			// ValorActivity accepted with a new value.
			if (MyMotoboyData.isSuperUser())
				refreshList();
			else
				cancelList();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		// The first tick comes one second after resume.
		mHandler.postDelayed(mTick, 1000);
		// With no login, also after a logout on another screen, the login screen opens.
		if (!MyMotoboyData.isUserLogged() && !isFinishing())
			startActivityForResult(new Intent(this, LoginActivity.class), Util.LOGIN);
		// Back from a delivery screen whose delivery has ended: the open requests again.
		else if (MyMotoboyData.getRequisicaoFeita() != null && !deliveryInProgress()) {
			// Cleared before the refresh so the next resume does not reload again.
			MyMotoboyData.setRequisicaoFeita(null);
			refreshList();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing mTick ends the countdown chain; onResume starts a new one.
		isVisible = false;
		mHandler.removeCallbacks(mTick);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with retrieveState in onCreate, so the model's state comes back when the activity
		// is recreated.
		MyMotoboyData.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; without it the broadcast manager would keep
		// holding the destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}
}
