/*
 * Drives the courier's screen for one active delivery request. It loads the request from the
 * server using the id in the launching intent, then fills the views. The single ivRetirar button
 * moves the request through three steps: acknowledge, collected and delivered. Each step calls
 * Services and then switches the current state shared in MyMotoboyData. updateInfo rebuilds the
 * timer display and updateTimer refreshes it, both reading that shared state and the request's
 * server timestamps. While resumed, the screen sends the device location every 30 seconds and
 * loads a banner. GPS on/off changes toggle a warning, and a local broadcast or a confirmed cancel
 * ends the screen.
 */
package br.art.iai.mymotoboy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.art.iai.mymotoboy.adapter.AdapterEndereco;
import br.art.iai.mymotoboy.model.EnderecoData;
import br.art.iai.mymotoboy.model.MMBanner;
import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.services.MMGeoService;
import br.art.iai.mymotoboy.services.MMServiceOperationCompleted;
import br.art.iai.mymotoboy.services.MMServiceResponse;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.MyImageDownloader;
import br.art.iai.mymotoboy.util.Util;
import br.art.iai.mymotoboy.util.UtilProgressDialog;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

public class EntregaActivity extends Activity {
	/**
	 * Static so other code can ask whether this screen is in the foreground; set true in onResume
	 * and false in onPause, and also cleared in onCreate.
	 */
	public static boolean isVisible = false;
	/**
	 * While true, activateMap returns without doing anything; onResume resets it to false each
	 * time the screen comes back.
	 */
	public static boolean isShowingMap = false;  
	
	// Monitora as mudanças de GPS LIGA/DESLIGA
	LocationManager locationManager;
	/**
	 * Kept in fields so onDestroy can unregister exactly the listener and callback registered in
	 * onCreate.
	 */
	private LocationListener gpsListener;
	private GnssStatus.Callback gnssCallback;
	
	private BroadcastReceiver mBReceiver;
	private Intent myIntent;
	/**
	 * Null until the server answer reaches requestReceived; the click handlers and timers that
	 * read it rely on it having been set.
	 */
	private RequisicaoData requisicao;
	private FrameLayout flMain, flBtConcluirAvaliacao, flEntregaRealizadaDialog;
	private LinearLayout llAlert, llRetorno, llLstEndereco;
	private RatingBar ratingBarEvalUser;
	
	private TextView tvData, tvPedido, tvCliente, tvClienteTel, tvEncomenda, tvEncomenComp, textViewFormaPag;
	private TextView tvTempoText, tvTxtTmpRetirada, tvTmpRetirada, tvTmpEntrega, tvRetirar, tvRetorno;
	private TextView tvGpsDesligado;
	private TextView tvOrigem, tvResponsavelOrigem, tvObservacaoOrigem;
	private TextView tvValor;
	private ImageView ivBtRota, ivCancelar, ivRetirar;
	
	private TextView tvTempoRetirar;
	private ProgressBar pbTempoRetirar;
	private CountDownTimer mTimer;
	/**
	 * intervaloMaximo is expiredAt minus startedAt from the request, used as the countdown length
	 * in seconds and as a progress bar max; intervaloTic is the CountDownTimer tick in
	 * milliseconds, 1000 while waiting for confirmation and 30000 otherwise.
	 */
	private int intervaloTic, intervaloMaximo;
	private AdapterEndereco mEndAdapter;
	/**
	 * Server clock minus device clock in seconds, added to device time in updateTimer so elapsed
	 * times follow the server; e.g. server at 1000 and device at 990 give an offset of 10.
	 */
	long timeOffset;
	
	/** Banner de rodapé **/
	private ImageView imgvBanner = null;
	
	/** Instance provider GeoService **/
	MMGeoService gs;
	
	/** Timer que envia periodicamente a localização atual ao servidor **/
	Timer posTimer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires every view and listener and registers the GPS and broadcast observers, then asks
		// the server for the request; the screen stays hidden until the answer arrives and
		// updateInfo runs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrega);
		
		// Tela de retorno
		llRetorno = (LinearLayout) findViewById(R.id.llRetorno);
		
		// Monitora as mudanças de GPS LIGA/DESLIGA
		tvGpsDesligado = (TextView) findViewById(R.id.tvGpsDesligado);
		
		tvValor = (TextView) findViewById(R.id.tvValor);
		
		ivBtRota = (ImageView) findViewById(R.id.ivBtRota);
		
		flBtConcluirAvaliacao = (FrameLayout) findViewById(R.id.flBtConcluirAvaliacao);
		flEntregaRealizadaDialog = (FrameLayout) findViewById(R.id.flEntregaRealizadaDialog);
		ratingBarEvalUser = (RatingBar) findViewById(R.id.ratingBarEvalUser);
				
		llAlert = (LinearLayout) findViewById(R.id.llAlert1);
		tvData 		= (TextView)findViewById(R.id.tvData);
		tvPedido 	= (TextView)findViewById(R.id.tvPedido);
		tvCliente 	= (TextView)findViewById(R.id.tvCliente1);
		tvClienteTel = (TextView)findViewById(R.id.tvClienteTel1);
		tvEncomenda = (TextView)findViewById(R.id.tvEncomenda1);
		tvEncomenComp = (TextView)findViewById(R.id.tvEncomenComp1);
		textViewFormaPag = (TextView)findViewById(R.id.textViewFormaPag1);
		tvTempoText = (TextView)findViewById(R.id.tvTempoText1);
		tvTxtTmpRetirada = (TextView)findViewById(R.id.tvTxtTmpRetirada1);
		tvTmpRetirada = (TextView)findViewById(R.id.tvTmpRetirada1);
		tvTmpEntrega = (TextView)findViewById(R.id.tvTmpEntrega1);
		tvOrigem = (TextView)findViewById(R.id.tvOrigem1);
		tvResponsavelOrigem = (TextView)findViewById(R.id.tvResponsavelOrigem);
		tvObservacaoOrigem = (TextView)findViewById(R.id.tvObservacaoOrigem);
		
		tvRetirar = (TextView)findViewById(R.id.tvRetirar1);
		tvRetorno = (TextView)findViewById(R.id.tvRetorno1);
		ivRetirar = (ImageView)findViewById(R.id.ivRetirar1);
		llLstEndereco = (LinearLayout)findViewById(R.id.llLstEndereco2);
		
		ivCancelar = (ImageView)findViewById(R.id.ivCancelar1);
		
		flMain = (FrameLayout)findViewById(R.id.flMain);
		// The main layout stays hidden until updateInfo has filled it with the request's data.
		flMain.setVisibility(View.GONE);

		// Monitora as mudanças de GPS LIGA/DESLIGA
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// The warning label is visible exactly when the GPS provider is off; each listener below
		// repeats this same check rather than using the event it received.
		tvGpsDesligado.setVisibility(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)?View.GONE:View.VISIBLE);

		// Updates with zero interval and distance are requested only to get provider enable and
		// disable events; onLocationChanged ignores the location.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener = new LocationListener(){
			@Override public void onLocationChanged(Location location) {}
			@Override public void onStatusChanged(String provider, int status, Bundle extras) {
				tvGpsDesligado.setVisibility(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)?View.GONE:View.VISIBLE);
			}
			@Override public void onProviderEnabled(String provider) {
				tvGpsDesligado.setVisibility(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)?View.GONE:View.VISIBLE);
			}
			@Override public void onProviderDisabled(String provider) {
				tvGpsDesligado.setVisibility(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)?View.GONE:View.VISIBLE);
			}
		});
		// GNSS start and stop events re-run the same provider check, so the warning also follows
		// changes reported through this channel.
		locationManager.registerGnssStatusCallback(gnssCallback = new GnssStatus.Callback(){
			@Override
			public void onStarted() {
				tvGpsDesligado.setVisibility(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)?View.GONE:View.VISIBLE);
			}
			@Override
			public void onStopped() {
				tvGpsDesligado.setVisibility(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)?View.GONE:View.VISIBLE);
			}
		});

		ivBtRota.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tenta exibir a rota ao primeiro endereço de entrega.
				activateMap(0);
			}
		});
		
		isVisible = false;
		// Broadcast receiver para tratar o cancelamento do pedido (tipo 5).
		mBReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("MyMotoboy", "Broadcast received");
				String s = intent.getStringExtra(Util.INTENT_NOT_TYPE);
				if (s != null) {
					try {
						// A type that is not a number throws and is swallowed by the empty catch,
						// so such broadcasts are ignored.
						int iType = Integer.parseInt(s);
						// Manda tratar.
						if (Util.INT_TYPE_NOTSEL == iType) {
							s = intent.getStringExtra(Util.INTENT_MSG_SHOW);
							if (s != null)
								alert(s);
							// Resetting the shared state to idle before finishing keeps other
							// screens from treating this request as still in progress.
							MyMotoboyData.setCurState(MyMotoboyData.STATE_IDLE);
							finish();
						}
					} catch(Exception e) {}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mBReceiver, new IntentFilter(Util.BROADCAST_REFRESH_ENTREGA));
		
		// An empty click handler makes the rating overlay consume taps, so the controls beneath it
		// cannot be used while it is shown.
		flEntregaRealizadaDialog.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {}});
		flBtConcluirAvaliacao.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The rating bar value is truncated to an int, so a rating of 3.5 is sent as 3.
				final int rating = (int)ratingBarEvalUser.getRating();
				final ProgressDialog progress = UtilProgressDialog.show(EntregaActivity.this, "MyMotoboy", "Aguarde. Enviando...");
				AsyncTask<Void, Void, JSONObject> asyncTask = new AsyncTask<Void, Void, JSONObject>(){
					@Override
					protected JSONObject doInBackground(Void... params) {
						return Services.getInstance(getApplicationContext()).avaliaUsuario(rating, Integer.parseInt(requisicao.getId()));
					}
					@Override
					protected void onPostExecute(JSONObject jo) {
						if (progress != null)
							progress.cancel();
						try {
							// Only a status of 42 hides the overlay and closes the screen; any
							// other status shows the server's msg text, and a null response or
							// missing field falls into the catch with a connection error toast.
							if (Integer.parseInt(jo.get("status").toString()) == 42) {
								flEntregaRealizadaDialog.setVisibility(View.GONE);
								finish();
							} else {
								Toast.makeText(EntregaActivity.this, jo.get("msg").toString(), Toast.LENGTH_LONG).show();
							}
						} catch(Exception e) {
							Toast.makeText(EntregaActivity.this, "Erro ao avaliar o usuário. Por favor, verifique a sua conexão e tente nvoamente.", Toast.LENGTH_LONG).show();
						}
					}
				};
				asyncTask.execute();
			}});
		
		myIntent = getIntent();
		// A missing id becomes an empty string before being passed to getRequest.
		String reqId = myIntent.getExtras().getString(Util.INTENT_EXTRA_ID);
		if (reqId == null) reqId = "";

		// Recupera as informações da requisição
		{
			TaskDone td = new TaskDone(){
				@Override
				public void taskDone(Object result) {
					requestReceived(result);
				}};
			// The answer goes through requestReceived, which either ends the screen on a String
			// message or stores the request and calls updateInfo.
			Services.getInstance(getApplicationContext()).getRequest(this, td, reqId);
		}
		
		llAlert.setVisibility(View.GONE);

		// The action button stays hidden until updateInfo has loaded the request and set its icon
		// for the current state.
		ivRetirar.setVisibility(View.GONE);
		ivRetirar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				// Alguma operação na internet??
				if (!Services.isNetworkAvailable(EntregaActivity.this)) {
					Toast.makeText(EntregaActivity.this, getResources().getText(R.string.mmtboy_connected).toString(), Toast.LENGTH_LONG).show();
					return;
				}

				// Depende do estado da coleta.
				switch(MyMotoboyData.getCurState()) {
				// Informou que está indo retirar.
				case MyMotoboyData.STATE_ACCEPTED_BY_USER:
				{
					// The server call acknowledges the request; the callback reloads the request,
					// moves the state to acknowledged and shows the pickup icon, the cancel button
					// and the alert.
					TaskDone td = new TaskDone(){
						@Override
						public void taskDone(Object result) {
							requestReceived(result);
							
							// Acerta o estado.
							MyMotoboyData.setCurState(MyMotoboyData.STATE_ACKNOWLEDGED_MTBOY);
							
							ivRetirar.setImageResource(R.drawable.mmtboy_retirei);
							tvRetirar.setText("A RETIRAR");
							ivCancelar.setVisibility(View.VISIBLE);
							llAlert.setVisibility(View.VISIBLE);
						}};
					// requisicao.getId is read here, so this handler depends on the request having
					// loaded; the button is only made visible by updateInfo after that.
					Services.getInstance(getApplicationContext()).acknowledgeRequest(EntregaActivity.this, td, requisicao.getId());
					break;
				} 
				// Retirou o item no local e está a caminho da entrega.
				case MyMotoboyData.STATE_ACKNOWLEDGED_MTBOY:
				{
					TaskDone td = new TaskDone(){
						@Override
						public void taskDone(Object result) {
							requestReceived(result);
							
							MyMotoboyData.setCurState(MyMotoboyData.STATE_COLLECTED_BY_MTBOY);
	
							ivRetirar.setImageResource(R.drawable.mmtboy_entreguei);
							tvRetirar.setText("A ENTREGAR");
							ivCancelar.setVisibility(View.GONE);
							llAlert.setVisibility(View.GONE);
						}};
					// After requestCollected completes, the state becomes collected, the icon
					// switches to delivery and cancelling is no longer offered.
					Services.getInstance(getApplicationContext()).requestCollected(EntregaActivity.this, td, requisicao.getId());
					break;
				} 
				//	Informou que entregou o item.
				case MyMotoboyData.STATE_COLLECTED_BY_MTBOY:
				{
					// The delivery step does not reload the request; its callback sets the state
					// back to idle and opens the rating overlay, whose button then sends the
					// rating.
					TaskDone td = new TaskDone(){
						@Override
						public void taskDone() {
							MyMotoboyData.setCurState(MyMotoboyData.STATE_IDLE);
							
							ivRetirar.setImageResource(R.drawable.mmtboy_retirei);
							tvRetirar.setText("A RETIRAR");
							ivCancelar.setVisibility(View.GONE);
							flEntregaRealizadaDialog.setVisibility(View.VISIBLE);
						}};
					Services.getInstance(getApplicationContext()).requestDelivered(EntregaActivity.this, td, requisicao.getId());
					// Remove o cache de pedido em andamento
					try {
						// The cache file is deleted right after the delivery call is issued, not
						// in its callback; any exception, including one from a missing
						// MainActivity instance, is swallowed so the click still completes.
						File fd = MainActivity.currentInstace.getFilesDir();
						File fdp = new File(fd, "pedidoAtualCache.bin");
						fdp.delete();
					} catch(Exception e) {}
					break;
				} 
				default:
					break;
				}
				
			}});
		
		ivCancelar.setVisibility(View.GONE);
		ivCancelar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				// Alguma operação na internet??
				if (!Services.isNetworkAvailable(EntregaActivity.this)) {
					Toast.makeText(EntregaActivity.this, getResources().getText(R.string.mmtboy_connected).toString(), Toast.LENGTH_LONG).show();
					return;
				}

				// The cancel confirmation dialog opens only after reasonList completes; its answer
				// comes back through onActivityResult.
				TaskDone td = new TaskDone(){
					@Override
					public void taskDone() {
						// Request code DLG_YESNO is matched in onActivityResult.
						Intent myIntent = new Intent(EntregaActivity.this, DlgActivity.class);   
						myIntent.putExtra(DlgActivity.DLG_P_RESPONSECODE, Util.DLG_YESNO);
						myIntent.putExtra(DlgActivity.DLG_P_MESSAGE, getResources().getString(R.string.mmtboy_conf_cancel));
						startActivityForResult(myIntent, Util.DLG_YESNO);
					}};
				Services.getInstance(getApplicationContext()).reasonList(EntregaActivity.this, td);
			}});
		
		tvTempoRetirar = (TextView)findViewById(R.id.tvTempoRetirar1);
		pbTempoRetirar = (ProgressBar)findViewById(R.id.pbTempoRetirar1);

		/** Banner de rodapé **/
		imgvBanner = (ImageView)findViewById(R.id.imgvBanner);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		isVisible = true;
		isShowingMap = false;  
		// Envia a localização ao servidor a cada 30 segundos.
		posTimer = new Timer();
		// Delay 0 and period 30000 ms, so the first location is sent at once and then every 30
		// seconds until onPause cancels the timer.
		posTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try {
							// Envia ao servidor o geo-localização atual (se possível)
							Log.d("MyMotoboy", "Timer enviando location...");
							// The TimerTask runs on a background thread; each tick hops to the UI
							// thread and creates a new MMGeoService, replacing gs, and the
							// callback sends latitude and longitude as strings only when a
							// location is returned.
							gs = new MMGeoService(EntregaActivity.this, new MMGeoService.MMGeoServiceCallback(){
								@Override
								public void gotLocation(Location l) {
									if (l != null) {
										Services.getInstance(getApplicationContext()).sendGeoLoc(EntregaActivity.this, null, l.getLatitude() + "", l.getLongitude() + "", true); 
									}
								}});
						}
						catch(Exception e) {e.printStackTrace();}
					}});
			}}, 0, 30000);
		
		
		// Banner
		if (imgvBanner != null) {
			Services.getInstance(getApplicationContext()).getBanner(new MMServiceOperationCompleted<MMBanner>(){
				@Override
				public void operationCompleted(final MMServiceResponse<MMBanner> response ) {
					// The banner image is fetched only when the service reports no error, and the
					// view becomes visible and clickable only when a bitmap arrives; a click opens
					// urlBrowser in whatever app handles ACTION_VIEW.
					if (response.errorMessage == null) {
						MyImageDownloader.getInstace().getImageForUrl("banner", response.serviceResponse.urlImage, new MyImageDownloader.GetImageResult(){
							@Override
							public void imageReceived(String fileId, String url, Bitmap bm) {
								if (bm != null) {
									imgvBanner.setVisibility(View.VISIBLE);
									imgvBanner.setImageBitmap(bm);
									imgvBanner.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String url = response.serviceResponse.urlBrowser;
											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setData(Uri.parse(url));
											startActivity(i);
										}});
								}
							}}, EntregaActivity.this, false);
					}
				}}, false, this);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		isVisible = false;
		// Each onPause follows an onResume that created the timer, so cancelling here stops the
		// periodic location sends while the screen is in the background.
		posTimer.cancel();
		posTimer = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// O usuário confirmou que quer deixar o pedido atual. Abre a tela de motivo e encerra.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case Util.DLG_YESNO:
				if (data.hasExtra(DlgActivity.DLG_P_RESULT)) {
					String retTxt = data.getStringExtra(DlgActivity.DLG_P_RESULT);
					if (retTxt.equals("YES")) {
						startActivity(new Intent(this, CancelReasonActivity.class));
						
						MyMotoboyData.setCurState(MyMotoboyData.STATE_IDLE);
						finish();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy(){
		// Unregisters everything onCreate registered, and cancels the countdown so its ticks stop
		// calling into the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBReceiver);
		locationManager.removeUpdates(gpsListener);
		locationManager.unregisterGnssStatusCallback(gnssCallback);
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Rebuilds the whole screen from requisicao and the shared state. It fills the text views and
	 * configures the timer display for each state. It starts a CountDownTimer while the server
	 * time is still before expiry, wires the route buttons and inflates one row per delivery
	 * address, then reveals flMain. It runs after every server reload of the request, so it
	 * cancels any running countdown first to keep two timers from updating the same views.
	 */
	private void updateInfo() {
		// Cancela o timer anterior
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		// Example: startedAt 1000 and expiredAt 1300 give 300 seconds, which becomes a 300000 ms
		// countdown and the progress bar max in the confirmation state.
		intervaloMaximo = (int)(requisicao.getExpiredAt() - requisicao.getStartedAt());
		tvCliente.setText(requisicao.getUser().getName());
		tvClienteTel.setText(requisicao.getUser().getPhones());
		tvEncomenda.setText(requisicao.getPack().getName());
		textViewFormaPag.setText(requisicao.getPayment().getName());
		
		// Encomenda tem atributos
		if (requisicao.getPack().hasAttributes()) {
			tvEncomenComp.setText(requisicao.getPack().as_string());
			tvEncomenComp.setVisibility(View.VISIBLE);
		} else
			tvEncomenComp.setVisibility(View.GONE);
			
		// Dados sobre retirada
		tvOrigem.setText(requisicao.getFromPlace().getName());
		tvResponsavelOrigem.setText(requisicao.getFromPlace().getKeeper());
		tvObservacaoOrigem.setText(requisicao.getFromPlace().getObs());
		
		// Indica se precisa retornar ao local de onde saiu.
		if (requisicao.getReturnToOrigin() == 1) {
			tvRetorno.setText("SIM");
			
			if (llRetorno != null) {
				llRetorno.setVisibility(View.VISIBLE);
				
				TextView tvOrigem2 = (TextView)findViewById(R.id.tvOrigem2);
				TextView tvResponsavelOrigem2 = (TextView)findViewById(R.id.tvResponsavelOrigem2);
				TextView tvObservacaoOrigem2 = (TextView)findViewById(R.id.tvObservacaoOrigem2);
				tvOrigem2.setText(tvOrigem.getText());
				tvResponsavelOrigem2.setText(tvResponsavelOrigem.getText());
				tvObservacaoOrigem2.setText(tvObservacaoOrigem.getText());
			}
		} else {
			tvRetorno.setText("NÃO");
			llRetorno.setVisibility(View.GONE);
		}
		
		// Mostra o valor
		tvValor.setText("R$ " + requisicao.getFormatedValue());
		
		// ID do pedido
		tvPedido.setText(requisicao.getPedidoId());
		
		tvData.setText(requisicao.getDate());
		
		// Intervalo de tempo a controlar
		intervaloTic = 30000;
		Resources res = getResources();
		// The default drawable is set on every rebuild, so a bar turned red earlier goes back to
		// normal before the state checks below decide again.
		pbTempoRetirar.setProgressDrawable(res.getDrawable(R.drawable.mmtboy_progressbar));
		switch(MyMotoboyData.getCurState()) {
		case MyMotoboyData.STATE_ACCEPTED_BY_USER:
			ivRetirar.setImageResource(R.drawable.mmtboy_confirmar);
			
			// Tempo para confirmação.
			tvTempoText.setText(R.string.mmtboy_tmp_confirmar);
			tvTxtTmpRetirada.setVisibility(View.GONE);
			tvTmpRetirada.setVisibility(View.GONE);
			// In this state two hours reads "2 horas" and one reads "1 hora".
			tvTmpEntrega.setText("" + requisicao.getMaxDuration() + (requisicao.getMaxDuration() > 1 ? " horas" : " hora"));

			llAlert.setVisibility(View.GONE);
			
			// Timer a 1 segundo.
			intervaloTic = 1000;
			pbTempoRetirar.setMax(intervaloMaximo);
			
			alert("O cliente aceitou sua oferta! Veja o pedido detalhado e confirme que está indo retirar a encomenda no ponto de origem.");
			break;
		case MyMotoboyData.STATE_ACKNOWLEDGED_MTBOY:
		{
			llAlert.setVisibility(View.VISIBLE);
			ivRetirar.setImageResource(R.drawable.mmtboy_retirei);
			
			// Tempo para retirada.
			tvTempoText.setText(R.string.mmtboy_tmp_retirar);
			tvTxtTmpRetirada.setVisibility(View.VISIBLE);
			tvTmpRetirada.setVisibility(View.VISIBLE);
			// Times here are seconds since the epoch; the bar runs from creation to pickup_time,
			// e.g. createdAt 1000, pickup_time 2800 and now 1900 give max 1800, progress 900 and a
			// label of "30 min. ".
			long currDeviceTime = new Date().getTime() / 1000;
			long pkTime = requisicao.pickup_time;
			long createdAt = requisicao.getCreatedAt();
			pbTempoRetirar.setProgress((int)(currDeviceTime - createdAt));
			pbTempoRetirar.setMax((int)(pkTime - createdAt));
			
			// Once the device clock passes pickup_time, the bar switches to the red drawable.
			if (currDeviceTime > pkTime)
				pbTempoRetirar.setProgressDrawable(res.getDrawable(R.drawable.mmtboy_progressbar_red));
				
			tvTmpRetirada.setText(((int)(pkTime - createdAt)/60) + " min. ");
			int nrHoras = requisicao.getMaxDuration();
			tvTmpEntrega.setText("" + nrHoras + (nrHoras == 1 ? " hora" : " horas"));
			break;
		}
		case MyMotoboyData.STATE_COLLECTED_BY_MTBOY:
		{
			llAlert.setVisibility(View.GONE);
			ivRetirar.setImageResource(R.drawable.mmtboy_entreguei);
			
			// Tempo para entrega
			tvTempoText.setText(R.string.mmtboy_tmp_entregar);
			tvTxtTmpRetirada.setVisibility(View.GONE);
			tvTmpRetirada.setVisibility(View.GONE);
				
			// Inicializa o cronomentro conforme marcado do servidor
			long currTime = requisicao.getCurrentTime();
			// Diferença do horário atual para o do servidor.
			timeOffset = new Date().getTime() / 1000;
			// Recomputed here as well as in requestReceived, so the offset matches the server time
			// of the latest answer.
			timeOffset = currTime-timeOffset;
			
			int nrHoras = requisicao.getMaxDuration();
			tvTmpEntrega.setText("" + nrHoras + (nrHoras == 1 ? " hora" : " horas"));
			// Todo o tempo vai para horas aqui.
			pbTempoRetirar.setMax(requisicao.getMaxDuration()*60*60);

			break;
		}
		}

		ivRetirar.setVisibility(View.VISIBLE);
		// Cancelling is offered only in the acknowledged state, between confirming and collecting.
		ivCancelar.setVisibility(MyMotoboyData.getCurState() == MyMotoboyData.STATE_ACKNOWLEDGED_MTBOY ? View.VISIBLE : View.GONE);

		
		// Coloca o relógio batendo.
		if (requisicao.getCurrentTime() < requisicao.getExpiredAt()) {
			// The countdown length is intervaloMaximo seconds in milliseconds; each tick
			// recomputes the elapsed time rather than using millisUntilFinished.
			mTimer = new CountDownTimer(intervaloMaximo*1000, intervaloTic) {
				@Override
				public void onTick(long millisUntilFinished) {
					requisicao.getCreatedAt();
					// O tempo é calculado a partir do informado pelo servidor.
					long nt = (System.nanoTime() / 1000000000);
					// Elapsed seconds are the device's monotonic seconds minus the request's local
					// time, plus the server's current time minus startedAt, capped at expiredAt
					// minus startedAt so the display does not pass the maximum.
					int tmpCur = (int) (nt - requisicao.getLocalTime() + requisicao.getCurrentTime() - requisicao.getStartedAt());
					if (tmpCur > (int)(requisicao.getExpiredAt() - requisicao.getStartedAt())) tmpCur = (int)(requisicao.getExpiredAt() - requisicao.getStartedAt());
					updateTimer(tmpCur, false);
				}
				@Override
				public void onFinish() {
					// On finish the full interval is reported as expired, which in the
					// confirmation state calls reqExpired.
					updateTimer(intervaloMaximo, true);
				}
			}.start();
			
		} else {
			updateTimer(intervaloMaximo, true);
		}
		
		// Config o botão de abertura do mapa
		Button btRota = (Button)findViewById(R.id.btRota);
		// Both route buttons pass -1, so activateMap routes to the pickup place by its
		// coordinates.
		btRota.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				activateMap(-1);
			}
		});

		// Mesmo comportamento para o botão de rota do retorno.
		Button btRotaRepaty = (Button)findViewById(R.id.btRota2);
		if (btRotaRepaty != null) {
			btRotaRepaty.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					activateMap(-1);
				}
			});
		}
		
		// Monta a lista de endereços de entrega.
		llLstEndereco.removeAllViews();
		mEndAdapter = new AdapterEndereco(this, R.layout.lista_enderecos, requisicao.getToPlace(), true, requisicao);
		mEndAdapter.changeDimen(true);
		for(int i = 0, max = requisicao.getToPlace().length; i < max; i++) {
			View v = mEndAdapter.getView(i, null, llLstEndereco);
			llLstEndereco.addView(v);
		}
		
		flMain.setVisibility(View.VISIBLE);
	}

	/** Destino da rota **/
	String daddr = "";
	
	/**
	 * Builds a Google Maps directions URL from the current position to a destination and opens it
	 * with ACTION_VIEW. A negative index uses the pickup coordinates. Otherwise it uses the
	 * URL-encoded name of the delivery address at that index, and an index past the end is clamped
	 * to the last address, so 5 with three addresses gives index 2. daddr is a field so the async
	 * location callback can read it.
	 */
	public void activateMap(int ind) {
		if (isShowingMap) return; 
		// Rota: http://maps.google.com/maps?saddr=fromLat,fromLon&daddr=endereço de destino
		daddr = "&daddr=";
		if (ind < 0) {
			daddr += requisicao.getFromPlace().getLat() + "," + requisicao.getFromPlace().getLong();
		} else {
			final EnderecoData[] toPlaces = requisicao.getToPlace();
			if (ind >= toPlaces.length)
				ind = toPlaces.length-1;
			final String logradouro = toPlaces[ind].getName();
			daddr += Uri.encode(logradouro);
		}
		// Aguarda a localização do motoboy. 
		final Location l = MMGeoService.lastLocation;
		if (l != null) {
			String posicao = "http://maps.google.com/maps?saddr=" + l.getLatitude() + "," + l.getLongitude() + daddr;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posicao)));
		} else {
			final ProgressDialog progress = ProgressDialog.show(this, "MyMotoboy", "Aguarde localização do GPS...");
			gs = new MMGeoService(EntregaActivity.this, new MMGeoService.MMGeoServiceCallback(){
				@Override
				public void gotLocation(Location l) {
					if (l == null) return;
					try{progress.cancel();}catch(Exception e){}
					String posicao = "http://maps.google.com/maps?saddr=" + l.getLatitude() + "," + l.getLongitude() + daddr;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posicao)));
				}});
		}
	}
	
	/** Controle do timer **/
	private void updateTimer(int tmpCur, boolean expired) {
		// Formats the timer label and progress bar for the current shared state. In the
		// confirmation state it uses tmpCur, the seconds since start passed in by the countdown,
		// together with the expired flag. The other states read the device clock plus timeOffset
		// instead.
		String time;
			
		switch(MyMotoboyData.getCurState()) {
		case MyMotoboyData.STATE_ACCEPTED_BY_USER:
			// Minutes and seconds of elapsed and maximum time, e.g. tmpCur 75 and intervaloMaximo
			// 300 give "01:15/05:00"; when the two formatted halves match or the timer expired,
			// reqExpired ends the screen.
			time = String.format("%02d:%02d", tmpCur/60, tmpCur%60) + "/" +
					String.format("%02d:%02d", intervaloMaximo/60, intervaloMaximo%60);
			// Expirou ou atingiu o intervalo máximo.
			if (expired || String.format("%02d:%02d", tmpCur/60, tmpCur%60).equals(String.format("%02d:%02d", intervaloMaximo/60, intervaloMaximo%60))) 
				reqExpired();				
			
			pbTempoRetirar.setProgress(tmpCur);
			tvTempoRetirar.setText(time);
			
			break;
		case MyMotoboyData.STATE_ACKNOWLEDGED_MTBOY:
			long currDeviceTime = new Date().getTime() / 1000, pkTime, createdAt;
			
			pkTime = requisicao.pickup_time;
			createdAt = requisicao.getCreatedAt();
			pbTempoRetirar.setProgress((int)(currDeviceTime - createdAt));
			pbTempoRetirar.setMax((int)(pkTime - createdAt));
			
			// Hours and minutes elapsed since creation on the server clock over the pickup window,
			// e.g. 3725 elapsed seconds and a window of 7200 give "01:02/02:00".
			time = String.format("%02d:%02d", (int)(timeOffset+currDeviceTime-createdAt)/3600, (int)(timeOffset+currDeviceTime-createdAt)/60%60) + "/" +
					String.format("%02d:%02d", (int)(pkTime - createdAt)/3600, (int)(pkTime - createdAt)/60%60);

			pbTempoRetirar.setProgress((int)(timeOffset+currDeviceTime-createdAt));
			tvTempoRetirar.setText(time);
			
			break;
		case MyMotoboyData.STATE_COLLECTED_BY_MTBOY:
			createdAt = requisicao.getCreatedAt();
			currDeviceTime = new Date().getTime() / 1000;
			long elapsedSeconds = (timeOffset+currDeviceTime-createdAt);
			int maxProgress = requisicao.getMaxDuration()*60*60;
			pbTempoRetirar.setProgress((int)elapsedSeconds);
			pbTempoRetirar.setMax(maxProgress);
			if (elapsedSeconds > maxProgress) {
				Resources res = getResources();
				pbTempoRetirar.setProgressDrawable(res.getDrawable(R.drawable.mmtboy_progressbar_red));
			}			
			// Elapsed hours and minutes against the whole-hour limit, e.g. 5400 seconds with a 2
			// hour limit give "01:30/02:00" and a max of 7200; past the limit the bar turns red.
			time = String.format("%02d:%02d", elapsedSeconds/3600, elapsedSeconds/60%60) + "/" +
					String.format("%02d:00", requisicao.getMaxDuration());

			tvTempoRetirar.setText(time);
			break;
		}
	}

	/**
	 * Trata a requisição recebida do servidor.
	 */
	private void requestReceived(Object result) {
		// A String result is a server message for a request that can no longer be handled: it is
		// shown, the state goes idle and the screen closes without touching requisicao.
		if (result instanceof String) {
			// Pedido veio expirado, avisa e encerra.
			Log.d("MyMotoboy", "Chegou pedido já expirado...");
			alert((String)result);
			
			MyMotoboyData.setCurState(MyMotoboyData.STATE_IDLE);
			finish();
		} else {
			requisicao = (RequisicaoData)result;
			
			// Inicializa o cronomentro conforme marcado do servidor
			long currTime = requisicao.getCurrentTime();
			// Diferença do horário atual para o do servidor.
			timeOffset = new Date().getTime() / 1000;
			timeOffset = currTime-timeOffset;
			
			// Estado fora do esperado para esta tela.
			if (MyMotoboyData.getCurState() < MyMotoboyData.STATE_ACCEPTED_BY_USER ||
				MyMotoboyData.getCurState() > MyMotoboyData.STATE_COLLECTED_BY_MTBOY) {
				finish();
			}
				
			if (requisicao != null && requisicao.getCurrentTime() >= requisicao.getExpiredAt()) {
			} 

			// Requisição em sua versão completa.
			MyMotoboyData.setRequisicaoFeita(requisicao);
			
			updateInfo();			
		}
	}	
	
	/**
	 * Tratamento de um Pedido que acabou de expirar.
	 */
	private void reqExpired() {
		// The expired alert is shown only while the action button is still visible, and hiding it
		// afterwards prevents a second alert if this runs again before the screen closes.
		if (ivRetirar != null) {
			if (ivRetirar.getVisibility() != View.GONE)
				alert(R.string.mmtboy_err_expired);
			
			ivRetirar.setVisibility(View.GONE);
		}
		finish();
	}
	
	/**
	 * Alerts are separate activities started from Util's intent, so an alert started just before
	 * finish still appears after this screen closes.
	 */
	private void alert(String msg) {
		Intent intent = Util.getIntentForAlert(this, msg);
		startActivity(intent);
	}
	private void alert(int msgId) {
		alert(getResources().getText(msgId).toString());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Ignora a tecla voltar enquanto o diálogo de avaliação estiver visível
		if ((keyCode == KeyEvent.KEYCODE_BACK) && flEntregaRealizadaDialog.getVisibility() == View.VISIBLE)
			return true;
	    return super.onKeyDown(keyCode, event);
	}
}
