/*
 * Acts as the app's single client for the delivery back end. Each operation builds a form-encoded
 * parameter map, posts it through Http, parses the JSON reply and treats status 42 as the only
 * success. Most operations come in pairs: a private synchronous method returns null or an error
 * string, and a public wrapper runs it in a DoInBackground task with a TaskDone listener. A few
 * operations use a plain AsyncTask with an MMServiceOperationCompleted callback instead. Shared
 * state lives on the singleton: base URL, persisted session id, temporary registration session and
 * last sent coordinates. So login must precede session calls, and pre-registration must precede
 * its uploads.
 */
package br.art.iai.mymotoboy.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import br.art.iai.mymotoboy.MainActivity;
import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.SMSActivity;
import br.art.iai.mymotoboy.model.MMBanner;
import br.art.iai.mymotoboy.model.MyMotoboyData;
import br.art.iai.mymotoboy.model.ProfileData;
import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.util.ReadAndWriteObjectToFile;
import br.art.iai.mymotoboy.util.Util;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Holds one shared instance reached through getInstance; every instance method reads the base URL
 * and session fields left by earlier calls, so the order in which screens call it matters.
 */
public class Services {
    public static final String TAG = "MYMOTOBOY-"
            + Services.class.getSimpleName();
    /**
     * These names also become multipart part names; uploads compare the fileName argument with
     * fileNameProfileImage to send the avatar flag, so the other three names all send file=true
     * instead.
     */
    public static String fileNameProfileImage = "image";
    public static String fileNameProfileCnh = "file_cnh";
    public static String fileNameProfileCondumoto = "file_condumoto";
    public static String fileNameProfileResid = "file_residencia";

    /**
     * Last coordinates the server accepted, static so they are kept across calls; sendGeoLoc skips
     * a post whose text equals them. Since both start at 0, a first send of "0.0","0.0" is
     * skipped.
     */
    public static double lastLat = 0;
    public static double lastLng = 0;

    public String MyMotoboyUrlBasePROD = "https://api.example/api/motoboy/";
    public String MyMotoboyUrlBaseDEV = "https://dev.example/api/motoboy/";

    /**
     * Base URL every request is built from; the constructor sets the production value and login
     * calls setDev or setProd on every attempt, so that choice sticks for all later calls until
     * the next login.
     */
    public String MyMotoboyUrlBase = null;
    /**
     * Query parameters are appended directly after the trailing question mark by getRoute.
     */
    public String MapsDirectionsUrl = "https://maps.googleapis.com/maps/api/directions/json?";

    /**
     * Filled from Settings.Secure.ANDROID_ID during login and reused by setDevice, so it is null
     * until a login attempt has run.
     */
    public String mUuId = null;
    /**
     * Session handed out during pre-registration, kept apart from the persisted login session;
     * every successful register reply replaces it, and cleanSession or logout clear it.
     */
    public String mTempSessionId = null;
    /**
     * Only a cache; getSessionId reloads it from preferences on every call, so the stored
     * preference value always wins.
     */
    private String mSessionId = null;

    private static Services instance = null;
    private Context context;

    /**
     * Creates the instance lazily and rebinds its context on every call, so preference reads and
     * writes in later methods use whichever context called getInstance last.
     */
    public static Services getInstance(Context c) {
        if (instance == null) {
            instance = new Services();
        }

        // Seta o contexto para as atividades atuais.
        instance.context = c;

        return instance;
    }

    /**
     * Protected so callers go through getInstance; starts on the production base URL.
     */
    protected Services() {
        MyMotoboyUrlBase = MyMotoboyUrlBasePROD;
    }

    // utilitarios de conexao
    public static boolean isNetworkAvailable(Context c) {
        // Returns false both when there is no active network, where getActiveNetworkInfo yields
        // null, and when one exists but is not yet connected.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void setDev() {
        MyMotoboyUrlBase = MyMotoboyUrlBaseDEV;
    }

    public void setProd() {
        MyMotoboyUrlBase = MyMotoboyUrlBasePROD;
    }

    /**
     * Reads the sid from default SharedPreferences each time and refreshes mSessionId; returns
     * null before any login or after cleanSession.
     */
    public String getSessionId() {
        mSessionId = PreferenceManager.getDefaultSharedPreferences(context).getString("sid", null);
        return mSessionId;
    }

    /**
     * Writes with commit, so the value is on disk before the method returns; passing null stores
     * null, which getSessionId then reports as no session.
     */
    public void setSessionId(String sid) {
        mSessionId = sid;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("sid", sid);
        editor.commit();
    }

    /**
     * Clears both the persisted login session and the temporary registration session; the base URL
     * and the credentials held in MyMotoboyData are left as they are.
     */
    public void cleanSession() {
        setSessionId(null);
        mTempSessionId = null;
    }


    /**
     * Posts the session id to profile and builds ProfileData from the u object of the reply. Any
     * exception, from the network, the parse or the u object, is swallowed and yields null, so
     * callers must read null as could not load.
     */
    public ProfileData getProfileData() {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        ProfileData data = null;
        try {
            String is = Http.doPostString(MyMotoboyUrlBase + "profile", params, headers, "UTF-8");

            JSONObject jo = (JSONObject) JSONValue.parse(is);

            data = new ProfileData((JSONObject) jo.get("u"));
        } catch (Exception e) {

        }

        return data;
    }


    /**
     * Runs on the calling thread and splits the history reply into two arrays keyed Perdidos (from
     * lost) and Aceitos (from accepted), each in server order. If either array is missing or any
     * element fails, the whole result is null rather than partial.
     */
    public Map<String, RequisicaoData[]> getHistorico() {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, RequisicaoData[]> map = null;
        String is = "";
        try {
            Log.d(TAG, "history sent");

            is = Http.doPostString(MyMotoboyUrlBase + "history", params, headers, "UTF-8");

            JSONObject jo= (JSONObject) JSONValue.parse(is);
            map = new HashMap<>();

            JSONArray perdidos= (JSONArray) jo.get("lost");
            JSONArray aceitos= (JSONArray) jo.get("accepted");

            Log.d(TAG, "history perdidos received: "+perdidos.toString());
            Log.d(TAG, "history aceitos received: "+aceitos.toString());
            int nroReq= perdidos.size();
            RequisicaoData[] requisicoesPerdidas= new RequisicaoData[nroReq];
            JSONObject joll;
            for (int i = 0; i < nroReq; i++) {
                joll = (JSONObject) perdidos.get(i);
                requisicoesPerdidas[i]= new RequisicaoData(joll);
            }
            nroReq= aceitos.size();
            RequisicaoData[] requisicoesAceitas= new RequisicaoData[nroReq];
            for (int i = 0; i < nroReq; i++) {
                joll = (JSONObject) aceitos.get(i);
                requisicoesAceitas[i]= new RequisicaoData(joll);
            }

            map.put("Perdidos", requisicoesPerdidas);
            map.put("Aceitos", requisicoesAceitas);
        } catch (Exception e) {
            // With a null context retExceptionError only logs and returns null; the map is reset
            // so a half-filled map is never returned.
            retExceptionError(null, "getHistorico", e, is);
            map = null;
        }

        return map;

    }

    /**
     * Returns the parsed reply JSONObject on status 42 and an error String otherwise, so callers
     * must check the type. The first call has no temporary sid; later calls resend the one the
     * previous reply assigned.
     */
    private Object preCadastro(Context c, ProfileData pd) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();

        if( mTempSessionId!=null )
            params.put("sid", mTempSessionId);

        // Sends register=true on the register endpoint, whereas updateProfile sends update=true to
        // profile with the same field names.
        params.put("register", "true");
        params.put("email", pd.email);
        params.put("name", pd.nome);
        params.put("city", pd.cidade);
        params.put("cpf", pd.cpf);
        params.put("zipcode", pd.cep);
        params.put("address", pd.endereco);
        params.put("state", pd.uf);
        params.put("phoneres", pd.telResid);
        params.put("phonecom", pd.telComerc);
        params.put("phonecel", pd.telCel);
        params.put("rg", pd.rg);
        params.put("cnh", pd.cnh);
        params.put("moto[plate]", pd.placa);
        params.put("moto[model]", pd.modelo);
        params.put("moto[color]", pd.cor);
        params.put("moto[year]", pd.ano);
        params.put("moto[renavam]", pd.renavam);
        params.put("moto[chassimotor]", pd.chassiMotor);
        params.put("moto[chassiquadro]", pd.chassiQuadro);
        params.put("newpassword", pd.senha);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Object ret = null;
        String is = "";
        try {
            // senha e sessao nao vao para o log
            Map<String, Object> logParams = new HashMap<>(params);
            logParams.remove("newpassword");
            logParams.remove("sid");
            Log.d(TAG, "register (pre-cadastro) sent: "+logParams);
            is = Http.doPostString(MyMotoboyUrlBase + "register", params, headers, "UTF-8");

            JSONObject object = (JSONObject) JSONValue.parse(is);
            ret = object;
            Log.d(TAG, "register (pre-cadastro) received: "+ret);
            int sts = Util.getInt(object.get("status"));
            // The reply's sid becomes the temporary session that uploadPreCadastroImage sends with
            // each document, so this call has to finish before the uploads start.
            if ( 42 == sts ) {
                mTempSessionId= object.get("sid").toString();
            } else {
                ret = retJOError(object);
            }
        } catch (Exception e) {
            ret = retExceptionError(c, "preCadastro", e, is);
        }

        return ret;
    }

    /**
     * Runs the registration in a DoInBackgroundObject; when isConnected() is false neither the
     * listener is set nor the task executed here.
     */
    public void preCadastro(final Context c, TaskDone listener, final ProfileData pd) {
        DoInBackgroundObject asyncTask = new DoInBackgroundObject(c) {
            @Override
            protected Object doInBackground(Void... params) {
                return preCadastro(c, pd);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    /**
     * Posts a rating for a request and returns the raw parsed reply, or null on any exception; the
     * status is not checked here, so the caller must inspect it.
     */
    public JSONObject avaliaUsuario(int rating, int requisitionId) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("id", requisitionId);
        params.put("rating", rating);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        JSONObject object = null;
        try {
            String is = Http.doPostString(MyMotoboyUrlBase + "request/rating", params, headers, "UTF-8");
            object = (JSONObject) JSONValue.parse(is);
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Returns null when the reply status, compared as text, is "42", otherwise error.errmsg
     * converted to text, which is its JSON text when errmsg is an array. Exceptions, including a
     * missing error object, become e.toString(), so any non-null value means failure.
     */
    public String pedirCodigoSMS(String telefone) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("phonecel", telefone);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String s;
        try {
            String is = Http.doPostString(MyMotoboyUrlBase + "login/sendsms", params, headers, "UTF-8");

            JSONObject jo = (JSONObject) JSONValue.parse(is);
            s = jo.get("status").toString().equals("42")
                    ? null
                    : (((JSONObject) jo.get("error")).get("errmsg")).toString();
        } catch (Exception e) {
            s = e.toString();
        }

        return s;
    }

    /**
     * Same contract as pedirCodigoSMS: null means the code was accepted, any string is an error to
     * show.
     */
    public String confirmarCodigoSMS(String codigo) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("smscode", codigo);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String s;
        try {
            String is = Http.doPostString(MyMotoboyUrlBase + "login/sms", params, headers, "UTF-8");

            JSONObject jo = (JSONObject) JSONValue.parse(is);
            s = jo.get("status").toString().equals("42")
                    ? null
                    : (((JSONObject) jo.get("error")).get("errmsg")).toString();
        } catch (Exception e) {
            s = e.toString();
        }

        return s;
    }

    /**
     * Uploads one registration photo or document as multipart data and returns null or an error
     * string. Example: fileName file_cnh sends sid when present, file=true and a part named
     * file_cnh holding the image. fileName image sends avatar=true instead. The file is always
     * typed image/jpeg and named image.jpg whatever it contains.
     */
    private String uploadPreCadastroImage(Context c, File imageFile, final String fileName) {

        String s;
        try {
            // conecta
            HttpClient httpclient = new DefaultHttpClient();
            // Each call builds its own DefaultHttpClient and shuts its connection manager down
            // after reading, so no connection is reused between uploads.
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            // seta parametros da requisicao
            HttpPost httppost = new HttpPost(MyMotoboyUrlBase + "register");
            HttpParams my_httpParams = new BasicHttpParams();
            if( mTempSessionId!=null )
                my_httpParams.setParameter("sid", mTempSessionId);

            my_httpParams.setParameter(
                    (fileName.equals(Services.fileNameProfileImage)?"avatar":"file"), "true");

            httppost.setParams(my_httpParams);

            // arquivo que sera enviado no post
            MultipartEntityBuilder meb= MultipartEntityBuilder.create();
            meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            if( mTempSessionId!=null )
                meb.addPart("sid", new StringBody(mTempSessionId));
            
            meb.addPart((fileName.equals(Services.fileNameProfileImage)?"avatar":"file"), new StringBody("true"));
            // add the file
            meb.addPart(fileName, new FileBody(imageFile, ContentType.create("image/jpeg"), "image.jpg"));
            // build the request
            HttpEntity httpEntity= meb.build();
            httppost.setEntity(httpEntity);

            // executa a requisicao
            HttpResponse response = httpclient.execute(httppost);

            // The body is read and logged before the status is checked, so the reply text of a
            // failing upload still reaches the log.
            InputStream ips= response.getEntity().getContent();
            BufferedReader buf = new BufferedReader(new InputStreamReader(ips,"UTF-8"));
            StringBuilder sb= new StringBuilder();
            String s1;
            while(true )
            {
                s1=buf.readLine();
                if(s1==null)
                    break;
                Log.d(TAG, s1);
                sb.append(s1);

            }
            buf.close();

            ips.close();

            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager().shutdown();
            Log.d(TAG, sb.toString());

            // se deu erro...
            int code= response.getStatusLine().getStatusCode();
            // A non-200 status becomes an exception carrying the reason phrase, which the catch
            // below turns into an error string.
            if ( code != HttpStatus.SC_OK ) {
                throw new Exception(response.getStatusLine().getReasonPhrase());
            }

            JSONObject jo = (JSONObject) JSONValue.parse(sb.toString());
            int sts = Util.getInt(jo.get("status"));
            // Each successful reply replaces the temporary session, and every later upload or
            // registration post sends the newest value.
            if ( 42 == sts ) {
                mTempSessionId= jo.get("sid").toString();
                s= null;
            } else {
                s = retJOError(jo);
            }
        } catch (Exception e) {
            // Upload failures are logged under the label preCadastro, the same label the
            // registration post uses.
            s = retExceptionError(c, "preCadastro", e, "");
        }
        return s;
    }

    /**
     * Runs the upload in a DoInBackgroundString whose result is the null-or-error string above;
     * nothing starts when isConnected() is false.
     */
    public void uploadPreCadastroImage(final Context c, TaskDone listener, final File imageFile, final String fileName) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c) {
            @Override
            protected String doInBackground(Void... params) {
                return uploadPreCadastroImage(c, imageFile, fileName);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    /**
     * Replaces a profile image or document for a logged-in user, sending the persisted sid rather
     * than the temporary one, and returns ProfileData from the reply's u. Unlike the registration
     * upload it checks the status before reading the body; any failure, including a non-200 reply,
     * yields null.
     */
    public ProfileData updateProfileImage(File imageFile, final String fileName) {

        ProfileData data = null;
        try {
            // conecta
            HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            // seta parametros da requisicao
            HttpPost httppost = new HttpPost(MyMotoboyUrlBase + "profile");
            HttpParams my_httpParams = new BasicHttpParams();
            my_httpParams.setParameter("sid", getSessionId());
            my_httpParams.setParameter(
                    (fileName.equals(Services.fileNameProfileImage)?"avatar":"file"), "true");
            httppost.setParams(my_httpParams);

            // arquivo que sera enviado no post
            MultipartEntityBuilder meb= MultipartEntityBuilder.create();
            meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            meb.addPart("sid", new StringBody(getSessionId()));
            meb.addPart((fileName.equals(Services.fileNameProfileImage)?"avatar":"file"), new StringBody("true"));
            // add the file
            meb.addPart(fileName, new FileBody(imageFile, ContentType.create("image/jpeg"), "image.jpg"));
            // build the request
            HttpEntity httpEntity= meb.build();
            httppost.setEntity(httpEntity);

            // executa a requisicao
            HttpResponse response = httpclient.execute(httppost);

            InputStream ips= response.getEntity().getContent();
            BufferedReader buf = new BufferedReader(new InputStreamReader(ips,"UTF-8"));

            // se deu erro...
            int code= response.getStatusLine().getStatusCode();
            // Closing the reader and shutting the client down before throwing releases the
            // connection that the normal path releases after reading.
            if ( code != HttpStatus.SC_OK ) {
                buf.close();
                httpclient.getConnectionManager().shutdown();
                throw new Exception(response.getStatusLine().getReasonPhrase());
            }

            StringBuilder sb= new StringBuilder();
            String s;
            while(true )
            {
                s=buf.readLine();
                if(s==null)
                    break;
                Log.d(TAG, s);
                sb.append(s);

            }
            buf.close();
            ips.close();

            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager().shutdown();
            Log.d(TAG, sb.toString());

            JSONObject jo = (JSONObject) JSONValue.parse(sb.toString());
            data = new ProfileData((JSONObject) jo.get("u"));
        } catch (Exception e) {

        }

        return data;
    }

    /**
     * Sends the whole profile with update=true and returns the raw reply text without checking
     * status, so the caller decides success. On an exception retExceptionError gets a null context
     * and returns null, so null means the request itself failed.
     */
    public String updateProfile(ProfileData pd) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("update", "true");

        params.put("email", pd.email);
        params.put("name", pd.nome);
        params.put("city", pd.cidade);
        params.put("cpf", pd.cpf);
        params.put("zipcode", pd.cep);
        params.put("address", pd.endereco);
        params.put("state", pd.uf);
        params.put("phoneres", pd.telResid);
        params.put("phonecom", pd.telComerc);
        params.put("phonecel", pd.telCel);
        params.put("rg", pd.rg);
        params.put("cnh", pd.cnh);
        params.put("moto[plate]", pd.placa);
        params.put("moto[model]", pd.modelo);
        params.put("moto[color]", pd.cor);
        params.put("moto[year]", pd.ano);
        params.put("moto[renavam]", pd.renavam);
        params.put("moto[chassimotor]", pd.chassiMotor);
        params.put("moto[chassiquadro]", pd.chassiQuadro);

        // A null senha leaves newpassword out of the post entirely.
        if (pd.senha != null)
            params.put("newpassword", pd.senha);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        try {
            // senha e sessao nao vao para o log
            Map<String, Object> logParams = new HashMap<>(params);
            logParams.remove("newpassword");
            logParams.remove("sid");
            Log.d(TAG, "profile sent: "+logParams);
            is = Http.doPostString(MyMotoboyUrlBase + "profile", params, headers, "UTF-8");
            Log.d(TAG, "profile received: "+is);
        } catch (Exception e) {
            is = retExceptionError(null, "updateProfile", e, is);
        }

        return is;
    }


    // login ***

    private String login(Context c, String username, String password) {

        // A username starting with ':' selects the development base URL and is sent without the
        // colon. For example, ':abc' posts u=abc to the dev server while MyMotoboyData receives
        // ':abc'. Any other username switches back to production.
        String usernameParam= username;
        if( username.startsWith(":") ) {
            usernameParam= username.substring(1);
            setDev();
        } else
            setProd();

        // pega o ID do device
        mUuId= Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("u", usernameParam);
        params.put("p", password);
        params.put("uuid", mUuId);

        // se possuir sesion id
        if (getSessionId() != null)
            params.put("sid", getSessionId());

        // se possuir token do gcm
        String regDevId= SrvGCM.getsRegDevId();
        // The push token is added only when SrvGCM already holds a non-empty one; loginSequence
        // tries to obtain it before calling login.
        if( regDevId!=null ) {
            try {
                if( !regDevId.equals("") )
                    params.put("token", SrvGCM.getsRegDevId());
            } catch (Exception e) {/* n tem problema n possuir token ou sessionid */}
        }

        // versao do app
        int version= 0;
        // If the package lookup fails, version 0 is sent instead of aborting the login.
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (Exception e) { /* se n possuir app version */ }
        params.put("version", ""+version);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String s;
        String is = "";
        try {
            is = Http.doPostString(MyMotoboyUrlBase + "login", params, headers, "UTF-8");
            JSONObject jo = (JSONObject) JSONValue.parse(is);
            int sts = Util.getInt(jo.get("status"));
            // On success MyMotoboyData is filled from the reply, the SMS screen opens when
            // details.confirmed is "0", and only then is the new sid persisted. A missing details
            // object is ignored.
            if (42 == sts) {
                // parse das informacoes de req aceita
                MyMotoboyData.setData(username, password, jo);

                // verificar se eh para mostrar tela de confirmar sms
                try {
                    JSONObject joD= (JSONObject) jo.get("details");
                    if (joD.get("confirmed").toString().equals("0") ) {
                        // The confirmation screen is started through the static
                        // MainActivity.currentInstace, not through the context argument.
                        MainActivity.currentInstace.startActivity(new Intent(MainActivity.currentInstace, SMSActivity.class));
                    }
                } catch (Exception e) { /* n tem problema n possuir */ }

                // atualiza sessionid do servico
                setSessionId(Util.getString(jo.get("sid")));

                s = null;
            } else {
                s = retJOError(jo);
            }
        } catch (Exception e) {
            s = retExceptionError(c, "login", e, is);
        }

        return s;
    }


    /**
     * Runs login in a DoInBackgroundString whose result is null on success or an error string;
     * nothing starts when isConnected() is false.
     */
    public void login(final Context c, TaskDone listener, final String username, final String password, boolean showErr) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c, true, showErr) {
            @Override
            protected String doInBackground(Void... params) {
                return login(c, username, password);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }


    // logout ***

    private String logout(Context c, String username) {
        // Clears the stored password, user id and both sessions, then saves the login state, once
        // the logout post returns parseable JSON, whatever its status. If the post or the parse
        // throws, the local session is kept and an error string is returned.
        String s = null;

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        try {
            is = Http.doPostString(MyMotoboyUrlBase + "logout", params, headers, "UTF-8");
            JSONObject jo = (JSONObject) JSONValue.parse(is);
            int sts = Util.getInt(jo.get("status"));
            MyMotoboyData.setPasswd("");
            MyMotoboyData.setUserId(0);
            setSessionId(null);
            mTempSessionId = null;
            MyMotoboyData.saveLoginState();
        } catch (Exception e) {
            s = retExceptionError(c, "logout", e, is);
        }

        return s;
    }

    /**
     * The progress dialog is dismissed when logout returns, or at once when isConnected() is
     * false, so it never stays open without a running task.
     */
    public void logout(final Context c, TaskDone listener, final String username) {
        final ProgressDialog progress = ProgressDialog.show(c,
                "Aguarde", "Fazendo logout em nossos servidores.");

        DoInBackgroundString asyncTask = new DoInBackgroundString(c, false) {
            @Override
            protected String doInBackground(Void... params) {
                String ret = logout(c, username);
                progress.dismiss();

                return ret;
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        } else
            progress.dismiss();
    }

    /**
     * Starts password recovery for the given username; null on status 42, otherwise the error text
     * built by retJOError.
     */
    private String forgetPwd(Context c, String username) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("u", username);

        Log.d(TAG, "Forgot Email: "+username);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String s;
        String is = "";
        try {
            is = Http.doPostString(MyMotoboyUrlBase + "forgot", params, headers, "UTF-8");
            JSONObject jo = (JSONObject) JSONValue.parse(is);
            int sts = Util.getInt(jo.get("status"));
            s = 42 == sts ? null : retJOError(jo);
        } catch (Exception e) {
            s = retExceptionError(c, "forgetPwd", e, is);
        }

        return s;
    }

    /**
     * Callback variant of forgetPwd: the result carries either the reply's msg on success or the
     * first errmsg entry on failure. No connectivity check runs first; an unknown host or refused
     * connection maps to a fixed offline message instead.
     */
    public void forgotPassword(final String email,
                               final boolean showLoading,
                               final Context c,
                               final MMServiceOperationCompleted<String> callback)
    {
        final ProgressDialog dialog= showLoading ? ProgressDialog.show(c, "MyMotoboy", "Aguarde...") : null;

        AsyncTask<Void, Void, MMServiceResponse<String>> asyncTask= new AsyncTask<Void, Void, MMServiceResponse<String>>() {
            @Override
            protected MMServiceResponse<String> doInBackground(Void... params_) {
                MMServiceResponse<String> result= new MMServiceResponse<>();

                // parametros que serao enviados
                Map<String, Object> params = new HashMap<>();
                params.put("u", email);

                Log.d(TAG, "Forgot Email: "+email);

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                try {
                    JSONObject jo = (JSONObject) JSONValue.parse(Http.doPostString(MyMotoboyUrlBase + "forgot", params, headers, "UTF-8"));
                    int sts = Util.getInt(jo.get("status"));
                    if ( 42 == sts ) {
                        result.serviceResponse= jo.get("msg").toString();
                    } else {
                        // Only the first errmsg entry is kept; if errmsg is not an array the cast
                        // fails and the generic catch stores e.toString() instead.
                        result.errorMessage= ((JSONArray)((JSONObject)jo.get("error")).get("errmsg")).get(0).toString();
                    }
                } catch (HttpHostConnectException | UnknownHostException e) {
                    result.errorMessage= "Você precisa estar conectado à Internet para continuar.";
                } catch (Exception e) {
                    result.errorMessage= e.toString();
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(MMServiceResponse<String> result) {
                // The dialog is null when showLoading is false, so it is cancelled only in the
                // case where it was created.
                if( showLoading )
                    dialog.cancel();
                if( callback!=null )
                    callback.operationCompleted(result);
            }
        };

        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor;
        // the thread pool lets this request run alongside other tasks.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            asyncTask.execute((Void[])null);
        }
    }


    public void forgetPwd(final Context c, TaskDone listener, final String username) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c) {
            @Override
            protected String doInBackground(Void... params) {
                return forgetPwd(c, username);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    private String sendDocument(Context c, String document) {

        Log.d(TAG, "File sent:"+document);
        // to mock!!!!!
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }

        return null;
    }

    /**
     * When document is null the task returns the localized mmtboy_err_picture2 text without
     * calling sendDocument.
     */
    public void sendDocument(final Context c, TaskDone listener, final String document) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c) {
            @Override
            protected String doInBackground(Void... params) {

                return (document == null) ? (String) c.getResources().getText(R.string.mmtboy_err_picture2) : sendDocument(c, document);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    /**
     * Registers the device id and push token for the session on the calling thread, so Android
     * forbids calling it from the main thread. Returns null on success or an error string; before
     * a login attempt mUuId is still null.
     */
    public String setDevice(Context c) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("uuid", mUuId);
        params.put("token", SrvGCM.getsRegDevId());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s;
        try {
            Log.d(TAG, "setDevice sent:"+
                    "uuid:"+mUuId+
                    ", token:"+SrvGCM.getsRegDevId());

            is = Http.doPostString(MyMotoboyUrlBase + "token/register", params, headers, "UTF-8");

            JSONObject jo = (JSONObject) JSONValue.parse(is);
            Log.d(TAG, "setDevice received: "+jo);
            int sts = Util.getInt(jo.get("status"));
            if ( 42 == sts ) {
                Log.d(TAG, "setDevice received:"+SrvGCM.getsRegDevId());
                s= null;
            } else {
                s = retJOError(jo);
            }
        } catch (Exception e) {
            s = retExceptionError(c, "setDevice", e, is);
        }

        return s;
    }

    /**
     * Posts the availability flag as "1" or "0" and returns null on status 42, otherwise the error
     * text.
     */
    private String setStatus(Context c, boolean isActive) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("active", isActive?"1":"0");

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s;
        try {
            is = Http.doPostString(MyMotoboyUrlBase + "status", params, headers, "UTF-8");

            JSONObject jo= (JSONObject) JSONValue.parse(is);
            int sts = Util.getInt(jo.get("status"));
            if ( 42 == sts ) {
                Log.d(TAG, "Status sent:"+(isActive?"1":"0"));
                s= null;
            } else {
                s = retJOError(jo);
            }
        } catch (Exception e) {
            s = retExceptionError(c, "setStatus", e, is);
        }

        return s;
    }

    public void setStatus(final Context c, TaskDone listener, final boolean isActive) {
        // Asynctask de estados de motoboy
        DoInBackgroundString asyncTask = new DoInBackgroundString(c) {
            @Override
            protected String doInBackground(Void... params) {
                // envia os dados
                return setStatus(c, isActive);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    /**
     * Fetches one request and returns a RequisicaoData on success or an error String otherwise, so
     * callers test the type. On success it also stores current_status in MyMotoboyData and updates
     * the on-disk copy of the current delivery.
     */
    private Object getRequest(Context c, String reqId) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("id", reqId);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        JSONObject jo;
        RequisicaoData data = null;
        String is = "";
        try {
            Log.d(TAG, "getRequest (request/get) sent: id:"+reqId);

            is = Http.doPostString(MyMotoboyUrlBase + "request/get", params, headers, "UTF-8");
            jo = (JSONObject) JSONValue.parse(is);

            Log.d(TAG, "getRequest received:" + jo);
            int sts = Util.getInt(jo.get("status"));
            if ( 42 == sts ) {
                data= new RequisicaoData((JSONObject) jo.get("delivery"));
                MyMotoboyData.setCurState(Util.getInt(jo.get("current_status")));
            } else {
                return retJOError(jo);
            }
        } catch (Exception e) {
            return retExceptionError(c, "getRequest", e, is);
        }

        // The delivery JSON is written to pedidoAtualCache.bin under the app's files directory
        // when its status is 5, 7, 8, 9 or 77. For any other status the file is deleted, so it
        // only ever holds a delivery in one of those states. Failures here are ignored and do not
        // change the returned data.
        try {
            // adiciona em memorio
            File fd= c.getFilesDir();
            File fdp= new File(fd, "pedidoAtualCache.bin");

            int st= data.getStatus();
            if( st==5
                    || st==7
                    || st==8
                    || st == 9
                    || st == 77) {
                ReadAndWriteObjectToFile.writeObjectToFile(fdp, jo.get("delivery").toString());
            } else {
                fdp.delete();
            }
        } catch (Exception e) {

        }

        return data;
    }

    public void getRequest(Context c, TaskDone listener, final String reqId) {
        DoInBackgroundObject asyncTask = new DoInBackgroundObject(c) {
            @Override
            protected Object doInBackground(Void... params) {
                return getRequest(c, reqId);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    /**
     * Runs on the calling thread and returns an array of the listed requests that have not
     * expired, or an error String.
     */
    public Object getRequests(Context c) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        Object ret = null;
        try {
            Log.d(TAG, "getRequests sent");

            is = Http.doPostString(MyMotoboyUrlBase + "request/list", params, headers, "UTF-8");
            JSONObject jo = (JSONObject) JSONValue.parse(is);

            Log.d(TAG, "getRequests received:" + jo);
            int sts = Util.getInt(jo.get("status"));
            if ( 42 == sts ) {
                JSONArray joList= (JSONArray) jo.get("requests");

                Log.d(TAG, "getRequests received:" + joList.size());

                RequisicaoData[] requisicoesAux = new RequisicaoData[joList.size()];
                int count= 0;
                // The first pass builds every request and sets to null those whose current time
                // has reached expiredAt; the second packs the survivors in order. Example: three
                // requests where only the second has expired give count 2 and an array holding the
                // first and third.
                for (int i = 0; i < requisicoesAux.length; i++) {
                    JSONObject joll = (JSONObject) joList.get(i);
                    requisicoesAux[i] = new RequisicaoData(joll);
                    if( requisicoesAux[i].getCurrentTime() < requisicoesAux[i].getExpiredAt() )
                        count++;
                    else
                        requisicoesAux[i]= null;
                }
                RequisicaoData[] datas= new RequisicaoData[count];
                ret= datas;
                int j= 0;
                for (int i = 0; i < requisicoesAux.length; i++) {
                    if( requisicoesAux[i]!=null ) {
                        datas[j]= requisicoesAux[i];
                        requisicoesAux[i]= null;
                        j++;
                    }
                }
            } else {
                ret = retJOError(jo);
            }
        } catch (Exception e) {
            ret = retExceptionError(c, "getRequests", e, is);
        }

        return ret;
    }

    private String acceptRequest(Context c, String reqId, String value) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        // Super users send the id under eligible_id, everyone else under id; rejectRequest follows
        // the same rule.
        params.put((MyMotoboyData.isSuperUser()?"eligible_id":"id"), reqId);
        params.put("value", value);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s;
        try {
            Log.d(TAG, "request/accept sent: id:"+reqId+", value:"+value);

            is = Http.doPostString(MyMotoboyUrlBase + "request/accept", params, headers, "UTF-8");

            JSONObject jo= (JSONObject) JSONValue.parse(is);
            Log.d(TAG, "request/accept received: "+jo);
            int sts = Util.getInt(jo.get("status"));
            s = 42 == sts ? null : retJOError(jo);
        } catch (Exception e) {
            s = retExceptionError(c, "acceptRequest", e, is);
        }

        return s;
    }

    public void acceptRequest(final Context c, TaskDone listener, final String reqId, final String value) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c) {
            @Override
            protected String doInBackground(Void... params) {
                return acceptRequest(c, reqId, value);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    private String acknowledgeRequest(Context c, String reqId) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("id", reqId);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s;
        try {
            Log.d(TAG, "request/acknowledge sent: "+reqId);

            is = Http.doPostString(MyMotoboyUrlBase + "request/acknowledge", params, headers, "UTF-8");
            JSONObject jo= (JSONObject) JSONValue.parse(is);
            Log.d(TAG, "request/acknowledge received: "+jo);
            int sts = Util.getInt(jo.get("status"));
            s = 42 == sts ? null : retJOError(jo);
        } catch (Exception e) {
            s = retExceptionError(c, "acceptRequest", e, is);
        }

        return s;
    }

    /**
     * Acknowledges and, on success, fetches the request again, so the task result is a fresh
     * RequisicaoData or getRequest's error string; an acknowledge failure returns its own error
     * without fetching.
     */
    public void acknowledgeRequest(final Context c, TaskDone listener, final String reqId) {
        DoInBackgroundObject asyncTask = new DoInBackgroundObject(c) {
            @Override
            protected Object doInBackground(Void... params) {
                Object s= acknowledgeRequest(c, reqId);
                if( s==null )
                    s= getRequest(c, reqId);
                return s;
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    private String rejectRequest(Context c, String reqId) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put((MyMotoboyData.isSuperUser()?"eligible_id":"id"), reqId);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s;
        try {
            Log.d(TAG, "request/reject sent: id:"+reqId);

            is = Http.doPostString(MyMotoboyUrlBase + "request/reject", params, headers, "UTF-8");

            JSONObject jo= (JSONObject) JSONValue.parse(is);
            Log.d(TAG, "request/reject received: "+jo);
            int sts = Util.getInt(jo.get("status"));
            s = 42 == sts ? null : retJOError(jo);
        } catch (Exception e) {
            s = retExceptionError(c, "rejectRequest", e, is);
        }

        return s;
    }

    public void rejectRequest(final Context c, TaskDone listener, final String reqId) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c) {
            @Override
            protected String doInBackground(Void... params) {
                return rejectRequest(c, reqId);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    /**
     * Marks the request collected and returns null on status 42, otherwise the error text.
     */
    private String requestCollected(Context c, String reqId) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("id", reqId);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s = null;
        try {
            Log.d(TAG, "request/collected sent: "+reqId);

            is = Http.doPostString(MyMotoboyUrlBase + "request/collected", params, headers, "UTF-8");
            JSONObject jo= (JSONObject) JSONValue.parse(is);
            Log.d(TAG, "request/collected received: "+jo);
            int sts = Util.getInt(jo.get("status"));
            s = 42 == sts ? null : retJOError(jo);
        } catch (Exception e) {
            s = retExceptionError(c, "requestCollected", e, is);
        }

        return s;
    }

    /**
     * As with acknowledgeRequest, a successful post is followed by getRequest, so the result is
     * the updated delivery and the cache file is refreshed.
     */
    public void requestCollected(final Context c, TaskDone listener, final String reqId) {
        DoInBackgroundObject asyncTask = new DoInBackgroundObject(c) {
            @Override
            protected Object doInBackground(Void... params) {
                Object s;
                s = requestCollected(c, reqId);
                if ( s==null ) {
                    s = getRequest(c, reqId);
                }
                return s;
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    /**
     * Marks the request delivered; no getRequest follows, so the result is only null or an error
     * string.
     */
    private String requestDelivered(Context c, String reqId) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("id", reqId);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s;
        try {
            Log.d(TAG, "request/delivered sent: "+reqId);

            is = Http.doPostString(MyMotoboyUrlBase + "request/delivered", params, headers, "UTF-8");
            JSONObject jo= (JSONObject) JSONValue.parse(is);
            Log.d(TAG, "request/delivered received: "+jo);
            int sts = Util.getInt(jo.get("status"));
            s = 42 == sts ? null : retJOError(jo);
        } catch (Exception e) {
            s = retExceptionError(c, "requestDelivered", e, is);
        }

        return s;
    }

    public void requestDelivered(final Context c, TaskDone listener, final String reqId) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c) {
            @Override
            protected String doInBackground(Void... params) {
                return requestDelivered(c, reqId);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }

    /**
     * Sends the request id and reasonID as given and returns null on status 42 or the error text.
     */
    private String requestCanceled(Context c, String reqId, String reasonId) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());
        params.put("id", reqId);
        params.put("reasonID", reasonId);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s;
        try {
            Log.d(TAG, "request/canceled sent: id:"+reqId+", reasonID:"+reasonId);

            is = Http.doPostString(MyMotoboyUrlBase + "request/canceled", params, headers, "UTF-8");
            JSONObject jo = (JSONObject) JSONValue.parse(is);
            Log.d(TAG, "request/canceled received: "+jo);
            int sts = Util.getInt(jo.get("status"));
            s = 42 == sts ? null : retJOError(jo);
        } catch (Exception e) {
            s = retExceptionError(c, "requestCanceled", e, is);
        }

        return s;
    }

    public void requestCanceled(final Context c, TaskDone listener, final String reqId, final String reasonId) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c) {
            @Override
            protected String doInBackground(Void... params) {
                return requestCanceled(c, reqId, reasonId);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }


    /**
     * Callback variant of requestCanceled on the same endpoint: success carries the reply's msg,
     * failure the first errmsg entry or a fixed offline text when the host cannot be reached. No
     * connectivity check runs first.
     */
    public void cancelRequest(final String reqId,
                              final String reasonId,
                              final boolean showLoading,
                              final Context c,
                              final MMServiceOperationCompleted<String> callback)
    {
        final ProgressDialog dialog= showLoading ? ProgressDialog.show(c, "MyMotoboy", "Aguarde...") : null;

        AsyncTask<Void, Void, MMServiceResponse<String>> asyncTask= new AsyncTask<Void, Void, MMServiceResponse<String>>() {
            @Override
            protected MMServiceResponse<String> doInBackground(Void... params_) {
                MMServiceResponse<String> result= new MMServiceResponse<>();

                try {
                    // parametros que serao enviados
                    Map<String, Object> params = new HashMap<>();
                    params.put("sid", getSessionId());
                    params.put("id", reqId);
                    params.put("reasonID", reasonId);

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");

                    Log.d(TAG, "request/canceled sent: id:"+reqId+", reasonID:"+reasonId);

                    JSONObject jo = (JSONObject) JSONValue.parse(Http.doPostString(MyMotoboyUrlBase + "request/canceled", params, headers, "UTF-8"));
                    Log.d(TAG, "request/canceled received: "+jo);
                    int sts = Util.getInt(jo.get("status"));
                    if ( 42 == sts ) {
                        result.serviceResponse= jo.get("msg").toString();
                    } else {
                        result.errorMessage= ((JSONArray)((JSONObject)jo.get("error")).get("errmsg")).get(0).toString();
                    }
                } catch (HttpHostConnectException | UnknownHostException e) {
                    result.errorMessage= "Você precisa estar conectado à Internet para continuar.";
                } catch (Exception e) {
                    result.errorMessage= e.toString();
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(MMServiceResponse<String> result) {
                if( showLoading )
                    dialog.cancel();
                if( callback!=null )
                    callback.operationCompleted(result);
            }
        };


        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            asyncTask.execute((Void[])null);
        }
    }

    
    /**
     * On success stores the reasons array in MyMotoboyData and returns null; the reasons
     * themselves are not returned to the caller.
     */
    private String reasonList(Context c) {

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getSessionId());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s;
        try {
            Log.d(TAG, "request/reasonlist sent: ");

            is = Http.doPostString(MyMotoboyUrlBase + "request/reasonlist", params, headers, "UTF-8");
            JSONObject jo= (JSONObject) JSONValue.parse(is);
            Log.d(TAG, "request/reasonlist received: "+jo);
            int sts = Util.getInt(jo.get("status"));
            if ( 42 == sts )
            {
                MyMotoboyData.setReasonsCancel((JSONArray) jo.get("reasons"));
                s= null;
            } else {
                s = retJOError(jo);
            }
        } catch (Exception e) {
            s = retExceptionError(c, "reasonList", e, is);
        }

        return s;
    }

    public void reasonList(final Context c, TaskDone listener) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c) {
            @Override
            protected String doInBackground(Void... params) {
                return reasonList(c);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }


    /**
     * Returns null without posting when lat and lng equal the last accepted coordinates in their
     * double text form; e.g. lastLat -23.5 gives "-23.5", so "-23.5" is skipped but "-23.50" is
     * sent.
     */
    private String sendGeoLoc(Context c, String lat, String lng, boolean fromScreen) {
        String sLastLat= ""+lastLat;
        String sLastLng= ""+lastLng;
        if( lat.equals(sLastLat) && lng.equals(sLastLng) )
            return null;

        // parametros que serao enviados
        Map<String, Object> params = new HashMap<>();
        if( getSessionId()!=null )
            params.put("sid", getSessionId());
        // Uses the context form of getsRegDevId, unlike the other calls, which use the no-argument
        // form.
        params.put("token", SrvGCM.getsRegDevId(c));
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("fromScreen", fromScreen?"true":"false");

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String is = "";
        String s;
        JSONObject jo;
        try {
            Log.d(TAG, "sendGeoLoc sent:"+
                    "token:"+SrvGCM.getsRegDevId(c)+
                    ", lat:"+lat+
                    ", lng:"+lng+
                    ",fromScreen:"+fromScreen);
        } catch (Exception e1) {}
        try {
            is = Http.doPostString(MyMotoboyUrlBase + "log", params, headers, "UTF-8");
            jo = (JSONObject) JSONValue.parse(is);
            int sts = Util.getInt(jo.get("status"));
            if ( 42 == sts ) {
                // The last coordinates change only after the server accepts them, so a failed send
                // is tried again with the same values next time.
                lastLat= Double.parseDouble(lat);
                lastLng= Double.parseDouble(lng);
                s= null;
            } else {
                s = retJOError(jo);
                return s;
            }
        } catch (Exception e) {
            s = retExceptionError(c, "sendGeoLoc", e, is);
            return s;
        }

        // atualiza sessionid do servico
        try {
            // A non-empty sid in the reply replaces the stored session; any failure while reading
            // it is ignored and the existing session stays.
            String sid= Util.getString(jo.get("sid"));
            if( !sid.equals("") )
                setSessionId(sid);
        } catch (Exception e) { /* n possuir sessionid eh ok */ }

        return null;
    }

    /**
     * The task result is always null, whatever sendGeoLoc returns; connectivity is checked with
     * isConnected(false).
     */
    public void sendGeoLoc(final Context c, TaskDone listener, final String lat, final String lng, final boolean fromScreen) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c, false) {
            @Override
            protected String doInBackground(Void... params) {
                sendGeoLoc(c, lat, lng, fromScreen);
                return null;
            }
        };

        if (asyncTask.isConnected(false)) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }


    /**
     * SrvGCM.get(c) runs first, then registerGCM is retried while the token is the empty string,
     * at most twice. The sleeps are i*100*i ms, i.e. 100 ms then 400 ms. A null token skips the
     * loop, since only the empty string is retried. Login runs whether or not a token was
     * obtained.
     */
    public void loginSequence(final Context c, TaskDone listener, final String username, final String password, boolean showErr) {
        DoInBackgroundString asyncTask = new DoInBackgroundString(c, showErr, showErr) {
            @Override
            protected String doInBackground(Void... params) {
                // instancia o serviço do registro do GCM
                SrvGCM.get(c);
                // registra no servico GCM - GCMIntentService - SrvGCM
                String regDevId= SrvGCM.getsRegDevId();
                int i= 0;
                while( "".equals(regDevId) && i < 2 )
                {
                    regDevId= SrvGCM.registerGCM();
                    if( "".equals(regDevId) ) {
                        i++;
                        try {
                            Thread.sleep(i*100*i);
                        } catch (InterruptedException e) { }
                    }
                }

                // agora faz o login
                return login(c, username, password);
            }
        };

        if (asyncTask.isConnected()) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }

    }

    /**
     * Builds a Directions query and returns the raw JSON text, or null when the GET fails.
     * Example: origin (1.0,2.0) and dest (3.0,4.0) append
     * origin=1.0,2.0&destination=3.0,4.0&sensor=false.
     */
    private String getRoute(Context c, LatLng origin, LatLng dest)
    {
        String s= null;

        // Origin of route
        String str_origin = "origin="+origin.latitude+","+origin.longitude;

        // Destination of route
        String str_dest = "destination="+dest.latitude+","+dest.longitude;


        // Sensor enabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_dest+"&"+sensor;

        // Building the url to the web service
        String url = MapsDirectionsUrl+parameters;

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        try {

            s= Http.doGetString(url, null, headers, "UTF-8");
        } catch (Exception e) {

            Log.e(TAG, ""+e);
        }

        return s;
    }

    /**
     * Requests one leg per consecutive pair of points, so N points give N-1 route strings in order
     * and fewer than two points give null. A failed leg leaves null in its slot without failing
     * the rest.
     */
    public void getRoute(final Context c, TaskDone listener, final LatLng[] listAddr)
    {
        DoInBackgroundObject asyncTask= new DoInBackgroundObject(c, false) {

            @Override
            protected String[] doInBackground(Void... params) {
                String[] result;
                int maxAddr= listAddr.length;
                if ( maxAddr < 2 )
                    result= null;
                else {
                    result= new String[maxAddr-1];
                    for (int i = 0; i < maxAddr-1; i++) {
                        result[i]= getRoute(c, listAddr[i], listAddr[i+1]);
                    }
                }
                return result;
            }
        };

        if( asyncTask.isConnected() ) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }

    }

    /**
     * Loads a bitmap through an app-private file cache keyed by the last path segment of imageUrl,
     * e.g. .../photos/p1.png maps to imageDir/p1.png. A cached file is decoded directly. Only when
     * the file does not exist is the image downloaded and saved under that name.
     */
    public void loadImage(final Context c, boolean pShowPD, TaskDone listener, final String imageUrl)
    {
        DoInBackgroundBitmap asyncTask= new DoInBackgroundBitmap(c, pShowPD) {

            @Override
            protected Bitmap doInBackground(Void... params) {

                Bitmap resp;
                try {
                    File f= new File(Uri.parse(imageUrl).toString());
                    String imageName= f.getName();
                    File directory = c.getDir("imageDir", Context.MODE_PRIVATE);

                    try {
                        f= new File(directory, imageName);
                        FileInputStream fis = new FileInputStream(f);
                        // decodeStream returns null for a file it cannot decode, and that null is
                        // returned without trying the download.
                        resp = BitmapFactory.decodeStream(fis);
                        fis.close();
                        Log.d(TAG, "Image loaded from memory: "+imageUrl);
                    } catch (FileNotFoundException e1) {
                        // tenta pegar na web
                        try {
                            resp = Http.doGetBitmap(imageUrl);
                            if ( resp != null ) {
                                Log.d(TAG, "Image loaded from url: "+imageUrl);
                                // grava em memoria
                                try {
                                    FileOutputStream fos = new FileOutputStream(f);
                                    // PNG is lossless, so the quality value is ignored; a failed
                                    // save is only logged and the downloaded bitmap is still
                                    // returned.
                                    resp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.close();
                                } catch (Exception e) {
                                    Log.d(TAG, "Error saving image to memory: "+imageUrl);
                                }
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "Failed to load image from url: "+imageUrl);
                            resp= null;
                        }
                    }

                } catch (Exception e) {
                    resp= null;
                }

                return resp;
            }
        };

        if( asyncTask.isConnected() ) {
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }


    /**
     * Turns a reply's error object into display text. An errmsg array gets a newline after every
     * entry, e.g. ["a","b"] gives "a\nb\n". A non-array errmsg falls back to its string form
     * through Util.getString. A reply with no error object gives "erro interno!".
     */
    private String retJOError(JSONObject jo) {
        JSONObject joE= (JSONObject) jo.get("error");
        String s;
        if ( joE==null ) {
            s= "erro interno!";
        } else {
            try {
                s = "";
                JSONArray ja= (JSONArray) joE.get("errmsg");
                for( int i= 0; i < ja.size(); i++ ) {
                    s+= ja.get(i).toString()+"\n";
                }
            } catch (Exception e) {
                s= Util.getString(joE.get("errmsg"));
            }
        }

        return s;
    }


    /**
     * Logs where and the raw reply text, then picks the message to return. A null context always
     * yields null, which is how callers passing null get null on failure. Otherwise an exception
     * text containing "connection" or "timeout", in any case, gives the connection message;
     * anything else gives a detailed text with where, the reply and the exception.
     */
    private String retExceptionError(Context c, String where, Exception e, String is) {
        if( is==null )
            is= "";
        if ( e!=null ){  // deu algum erro
            String err= e.getMessage();
            if ( err!=null )
                Log.e(TAG, "Erro em: "+where+":\n"+err+", is:"+is );
            else
                Log.e(TAG, "Erro em: "+where+":\n"+e.toString()+", is:"+is );
        } else {
            Log.e(TAG, "Ocorreu uma exceção em "+where+", is:"+is);
        }

        return
                (c!=null)
                        ?
                        ((!e.toString().toLowerCase().contains("connection") && !e.toString().toLowerCase().contains("timeout"))
                                ? "Ocorreu uma exceção em "+where+", is:"+is+", Excption: "+(e!=null ? e.toString() : "null")
                                : "Opa! Houve falha na conexão com o servidor. Verifique sua conexão com a internet."
                        )
                        :
                        null;
    }

    /*
     * Obtem dados do banner para exibicao
     */
    public void getBanner(final MMServiceOperationCompleted<MMBanner> callback, final boolean showLoading, final Context context) {

        // Removing motoboy/ from the base URL makes banner a sibling of the motoboy endpoints.
        // Parsing uses org.json rather than json-simple, so a malformed reply throws an exception
        // that the outer generic catch turns into errorMessage.
        final ProgressDialog dialog = showLoading ? ProgressDialog.show(context, "MyMotoboy", "Aguarde...") : null;
        AsyncTask<Void, Void, MMServiceResponse<MMBanner>> asyncTask= new AsyncTask<Void, Void, MMServiceResponse<MMBanner>>() {

            @Override
            protected MMServiceResponse<MMBanner> doInBackground(Void... params_) {
                MMServiceResponse<MMBanner> result= new MMServiceResponse<>();

                try {
                    HashMap<String, Object> params= new HashMap<>();
                    params.put("sid", getSessionId());

                    HashMap<String, String> headers= new HashMap<>();

                    String response= Http.doPostString(MyMotoboyUrlBase.replace("motoboy/","")+"banner", params, headers, "UTF-8");

                    org.json.JSONObject jo= new org.json.JSONObject(response);

                    try {
                        if( jo.getInt("status")== 42 ) {
                            // A successful banner reply also carries a sid, which replaces the
                            // stored session.
                            setSessionId(jo.getString("sid"));

                            MMBanner b= new MMBanner(jo.getJSONObject("banner"));

                            result.serviceResponse= b;
                        } else {
                            org.json.JSONArray errMsgs= jo.getJSONObject("error").getJSONArray("errmsg");
                            StringBuilder sb= new StringBuilder();
                            // Entries are joined with ", " after each one, so two messages a and b
                            // give "a, b, " with a trailing separator.
                            for( int i= 0; i < errMsgs.length(); i++ ) {
                                sb.append(errMsgs.get(i).toString());
                                sb.append(", ");
                            }

                            result.errorMessage= sb.toString();
                        }
                    } catch (Exception e) {
                        result.errorMessage= e.toString();
                        e.printStackTrace();
                    }
                } catch (HttpHostConnectException | UnknownHostException e) {
                    result.errorMessage= "Você precisa estar conectado à Internet para continuar.";
                } catch (Exception e) {
                    result.errorMessage= e.toString();
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(MMServiceResponse<MMBanner> result) {
                if( showLoading )
                    dialog.cancel();
                if( callback!=null )
                    callback.operationCompleted(result);
            }
        };

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            asyncTask.execute((Void[])null);
        }
    }

}
