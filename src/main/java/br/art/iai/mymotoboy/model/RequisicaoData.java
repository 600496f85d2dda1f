/*
 * Models one delivery request received from the server, as a JSONObject or as JSON text. The
 * primary constructor keeps the source object, copies scalar values through the Util getters, and
 * then builds nested objects for payment, package, origin, destination list, user and eligibles. A
 * null source only logs, so every field keeps its declared default and the array fields stay null.
 * Callers that index or size the destination list need an instance built from JSON that has a
 * "toPlace" array. The setters overwrite single values after construction and do not touch the
 * stored JSON.
 */
package br.art.iai.mymotoboy.model;

import android.util.Log;

import br.art.iai.mymotoboy.util.Util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RequisicaoData {
    /**
     * Values that getDeliveryStatus can hold, read from the "delivery_status" key.
     */
    public static final int statusARetirar = 1;
    public static final int statusEmAndamento = 2;
    public static final int statusPendente = 3;
    public static final int statusConcluido = 4;
    public static final int statusFinalizado = 5;
    public static final int statusCancelado = 6;

    /**
     * This public field comes straight from "pickup_time" through Util.getLong and has no
     * accessor.
     */
    public long pickup_time;
    private long mStartedAt = 0;
    private long mCurrentTime = 0;
    private long mExpiredAt = 0;
    /**
     * This is filled from System.nanoTime, which counts from an arbitrary origin. It can only be
     * compared with other nanoTime-based readings, not with the server timestamps above it.
     */
    private long mLocalTime = 0;
    private String mValue = null;

    private String motoboyValue = null;
    private String mFormatedValue = null;
    /**
     * Declared defaults such as 1 for payment and pack type stay in place only when the
     * constructor gets null. Otherwise the constructor overwrites them with whatever Util.getInt
     * returns.
     */
    private int mPaymentType = 1;
    private int mPackType = 1;
	private int mReturnToOrigin = 0;
	private int mMaxDuration = 0;
	private int mDeliveryStatus = 0;
	private int mDistance = 0;
    private int mUUID = 0;
    private String mId = null, mFromId = null, mToId = null;
    public String mCommissionValue;
    private int mStatus = 0;
    private int mStatusAt = 0;
	private String mUserId = null;
	private String mMotoboyId = null;
	private String mDate = "";
	private long mCreatedAt = 0;
	private long mUpdatetAt = 0;
	private PagamentoData mPayment;
	private PacoteData mPack;
	private JSONObject mRequest;
	private EnderecoData mFromPlace;
	private EnderecoData[] mToPlace;
	private UserData mUser;
	private ElegivelData[] mEligibles;

	public long getStartedAt() {
		return mStartedAt;
	}

	public void setStartedAt(long startedAt) {
		this.mStartedAt = startedAt;
	}

	public long getCurrentTime() {
		return mCurrentTime;
	}

	public void setCurrentTime(long currentTime) {
		this.mCurrentTime = currentTime;
	}

	public long getExpiredAt() {
		return mExpiredAt;
	}

	public void setExpiredAt(long expiredAt) {
		this.mExpiredAt = expiredAt;
	}

	public String getValue() {
		return mValue;
	}

	public String getMotoboyValue() {
		return motoboyValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	public String getFormatedValue() {
		return mFormatedValue;
	}

	/**
	 * An id of 0 means none was set, so an instance built from null shows "n/d". An id of 42 shows
	 * "#42".
	 */
	public String getPedidoId(){
		if(mUUID==0){
			return "n/d";
		}

		return "#"+mUUID;
	}

	public int getPaymentType() {
		return mPaymentType;
	}

	public void setPaymentType(int paymentType) {
		this.mPaymentType = paymentType;
	}

	public int getPackType() {
		return mPackType;
	}

	public void setPackType(int packType) {
		this.mPackType = packType;
	}

	public int getReturnToOrigin() {
		return mReturnToOrigin;
	}

	public void setReturnToOrigin(int returnToOrigin) {
		this.mReturnToOrigin = returnToOrigin;
	}

	public int getMaxDuration() {
		return mMaxDuration;
	}

	public void setMaxDuration(int maxDuration) {
		this.mMaxDuration = maxDuration;
	}

	public int getDeliveryStatus() {
		return mDeliveryStatus;
	}

	public void setDeliveryStatus(int deliveryStatus) {
		this.mDeliveryStatus = deliveryStatus;
	}

	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int distance) {
		this.mDistance = distance;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getFromId() {
		return mFromId;
	}

	public void setFromId(String fromId) {
		this.mFromId = fromId;
	}

	public String getToId() {
		return mToId;
	}

	public void setToId(String toId) {
		this.mToId = toId;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public int getStatusAt() {
		return mStatusAt;
	}

	public void setStatusAt(int statusAt) {
		this.mStatusAt = statusAt;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public String getMotoboyId() {
		return mMotoboyId;
	}

	public void setMotoboyId(String motoboyId) {
		this.mMotoboyId = motoboyId;
	}

	/**
	 * Both null and "" display as "n/d". Any other text is returned unchanged.
	 */
	public String getDate() {
		if (mDate == null || mDate.equals("")) {
			return "n/d";
		}
		return mDate;
	}

	public void setDate(String date) {
		this.mDate = date;
	}

	public long getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(long createdAt) {
		this.mCreatedAt = createdAt;
	}

	public long getUpdatetAt() {
		return mUpdatetAt;
	}

	public void setUpdatetAt(long updatetAt) {
		this.mUpdatetAt = updatetAt;
	}

	public PagamentoData getPayment() {
		return mPayment;
	}

	public void setPayment(PagamentoData payment) {
		this.mPayment = payment;
	}

	public PacoteData getPack() {
		return mPack;
	}

	public void setPack(PacoteData pack) {
		this.mPack = pack;
	}

	public EnderecoData getFromPlace() {
		return mFromPlace;
	}

	public void setFromPlace(EnderecoData fromPlace) {
		this.mFromPlace = fromPlace;
	}

	public EnderecoData[] getToPlace() {
		return mToPlace;
	}

	/**
	 * This throws ArrayIndexOutOfBoundsException when index is outside 0 to size-1, and
	 * NullPointerException if no destination array was ever built.
	 */
	public EnderecoData getToPlace(int index) {
		return mToPlace[index];
	}

    public ElegivelData[] getEligibles(){
        return mEligibles;
    }

	/**
	 * This needs mToPlace to be non-null, which holds only after setToPlaces has run.
	 */
	public int getToPlaceSize() {
		return mToPlace.length;
	}

	/**
	 * This replaces one slot in the existing array and cannot grow it. The index has to be below
	 * getToPlaceSize().
	 */
	public void setToPlace(int index, EnderecoData toPlace) {
		this.mToPlace[index] = toPlace;
	}

	public long getLocalTime() {
		return mLocalTime;
	}

	public void setLocalTime(long localTime) {
		this.mLocalTime = localTime;
	}

	public UserData getUser() {
		return mUser;
	}
	
	/**
	 * This returns the same JSONObject passed to the constructor, so changes made through it show
	 * up here. It is null when the instance was built from null.
	 */
	public JSONObject getJSON(){
		return mRequest;
	}

	public void setUser(UserData user) {
		this.mUser = user;
	}

	/**
	 * toPlaces has to be non-null, because size() is called before the try. A null argument throws
	 * NullPointerException to the caller.
	 */
	public void setToPlaces(JSONArray toPlaces) {
		mToPlace = new EnderecoData[toPlaces.size()];
		// If an element is not a JSONObject, or EnderecoData throws, the loop stops silently and
		// that slot and every later one stay null. With 3 entries and a bad second one, you get
		// [place, null, null].
		try {
			for (int i = 0; i < mToPlace.length; i++) {
				mToPlace[i] = new EnderecoData((JSONObject) toPlaces.get(i));
			}
		} catch (Exception e) {

		}
	}

	/*
	 * Construtora primária
	 */
	public RequisicaoData(JSONObject request) {
		// On null input nothing else below runs, so the nested objects and all arrays stay null.
		if (request == null) {
			Log.d("MyMotoboy", "RequisicaoData received a null JSONObject...");
		} else {
			mRequest = request;

            pickup_time = Util.getLong(request.get("pickup_time"));
            mStartedAt = Util.getLong(request.get("started_at"));
            mCurrentTime = Util.getLong(request.get("current_time"));
            mExpiredAt = Util.getLong(request.get("expired_at"));

            // Dividing nanoTime by 10^9 gives whole seconds, dropping the fraction. For example,
            // 5_300_000_000 ns becomes 5.
            mLocalTime = System.nanoTime() / 1000000000L;

			mValue = Util.getString(request.get("value"));
			mFormatedValue = Util.getString(request.get("formattedValue"));

            // The commission falls back to "0" only if Util.getString throws. Whatever it returns
            // for a missing key is kept as is.
            try {
                mCommissionValue = Util.getString(request.get("commissionValue"));

            } catch (Exception e) {
                mCommissionValue = "0";
            }

            motoboyValue = Util.getString(request.get("motoboyValue"));

            mPaymentType = Util.getInt(request.get("paymentType"));
			mPackType = Util.getInt(request.get("packType"));
			mReturnToOrigin = Util.getInt(request.get("returnToOrigin"));
			mMaxDuration = Util.getInt(request.get("maxDuration"));
			mDeliveryStatus = Util.getInt(request.get("delivery_status"));
			mDistance = Util.getInt(request.get("distance"));
			mId = Util.getString(request.get("id"));
            mUUID = Util.getInt(request.get("uuid"));
			mFromId = Util.getString(request.get("from_id"));
			mToId = Util.getString(request.get("to_id"));
			mStatus = Util.getInt(request.get("status"));
			mStatusAt = Util.getInt(request.get("status_at"));
			mUserId = Util.getString(request.get("user_id"));
			mMotoboyId = Util.getString(request.get("motoboy_id"));
			mDate = Util.getString(request.get("date"));
			mCreatedAt = Util.getLong(request.get("created_at"));
			mUpdatetAt = Util.getLong(request.get("updated_at"));

			// A "payment" or "pack" value that is not a JSON object makes the cast throw
			// ClassCastException, which aborts the constructor.
			mPayment = new PagamentoData((JSONObject) request.get("payment"));
			mPack = new PacoteData((JSONObject) request.get("pack"));

			// The four package dimensions come from the top-level keys "attr1" to "attr4", not
			// from the "pack" object. They are set after PacoteData is built, so they replace any
			// values it read.
			if (mPack.hasAttributes()) {
				mPack.setLargura(Util.getInt(request.get("attr1")));
				mPack.setAltura(Util.getInt(request.get("attr2")));
				mPack.setProfundidade(Util.getInt(request.get("attr3")));
				mPack.setPeso(Util.getInt(request.get("attr4")));
			}

			mFromPlace = new EnderecoData((JSONObject) request.get("fromPlace"));
			// A missing "toPlace" key passes null here, and that throws NullPointerException from
			// setToPlaces.
			setToPlaces((JSONArray) request.get("toPlace"));
			mUser = new UserData((JSONObject) request.get("user"));
            // getEligibles stays null both when "eligibles" is absent and when it is an empty
            // array, so callers must check for null before iterating.
            mEligibles = null;
            JSONArray joList = (JSONArray) request.get("eligibles");
            if(joList != null && joList.size() > 0){
                int max = joList.size();
                mEligibles = new ElegivelData[max];
                for(int i = 0; i < max; i++)
                    mEligibles[i] = new ElegivelData((JSONObject) joList.get(i));
            }
		}
	}

	/*
	 * Construtora secundária (que al invés de JSONObject, utiliza texto)
	 */
	public RequisicaoData(String request) {
		// Text that parses to something other than a JSON object fails this cast with
		// ClassCastException. A null result from parse takes the logging branch of the primary
		// constructor.
		this((JSONObject) JSONValue.parse(request));
	}
}
