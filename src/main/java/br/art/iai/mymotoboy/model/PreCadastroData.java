/*
 * Tracks six static sent flags, one per pre-registration item (habilitacao, condumoto, residencia,
 * motor, quadro, foto), shared by every caller in the process since nothing is instance state.
 * Screens set each flag through its setter, saveState copies all six into a Bundle under short
 * keys and retrieveState reads them back, so the keys used in both methods must stay identical.
 */
package br.art.iai.mymotoboy.model;

import android.os.Bundle;

public class PreCadastroData {
	private static boolean mHabilitacaoEnviada = false;
	private static boolean mCondumotoEnviado = false;
	private static boolean mCompResidenciaEnviado = false;
	private static boolean mChassiMotorEnviado = false;
	private static boolean mChassiQuadroEnviado = false;
	/**
	 * Has no initializer, so it starts false like the others.
	 */
	private static boolean mFotoPerfilEnviado;
    private static final String KEY_HAB = "habilitacao";
    private static final String KEY_CONDU = "condumoto";
    private static final String KEY_RESID = "residencia";
    private static final String KEY_MOTOR = "motor";
    private static final String KEY_QUADRO = "quadro";
    private static final String KEY_FOTO = "foto";

	
	public static boolean isHabilitacaoEnviada() {
		return mHabilitacaoEnviada;
	}
	
	public static void setHabilitacaoEnviada(boolean enviado) {
		mHabilitacaoEnviada = enviado;
	}
	

	public static boolean isCondumotoEnviado() {
		return mCondumotoEnviado;
	}
	
	public static void setCondumotoEnviado(boolean enviado) {
		mCondumotoEnviado = enviado;
	}
	
	
	public static boolean isCompResidenciaEnviado() {
		return mCompResidenciaEnviado;
	}
	
	public static void setCompResidenciaEnviado(boolean enviado) {
		mCompResidenciaEnviado = enviado;
	}
	
	
	public static boolean isChassiMotorEnviado() {
		return mChassiMotorEnviado;
	}
	
	public static void setChassiMotorEnviado(boolean enviado) {
		mChassiMotorEnviado = enviado;
	}
	
	public static void setFotoPerfilEnviado(boolean enviado) {
		mFotoPerfilEnviado = enviado;
	}
	
	public static boolean isFotoPerfilEnviado() {
		return mFotoPerfilEnviado;
	}

	public static boolean isChassiQuadroEnviado() {
		return mChassiQuadroEnviado;
	}

	public static void setChassiQuadroEnviado(boolean mChassiQuadroEnviado) {
		PreCadastroData.mChassiQuadroEnviado = mChassiQuadroEnviado;
	}

    public static void saveState(Bundle savedInstanceState) {
        // The Bundle must not be null here; there is no check, so a null one throws a
        // NullPointerException.
        savedInstanceState.putBoolean(KEY_HAB,mHabilitacaoEnviada);
        savedInstanceState.putBoolean(KEY_CONDU,mCondumotoEnviado);
        savedInstanceState.putBoolean(KEY_RESID,mCompResidenciaEnviado);
        savedInstanceState.putBoolean(KEY_MOTOR,mChassiMotorEnviado);
        savedInstanceState.putBoolean(KEY_QUADRO,mChassiQuadroEnviado);
        savedInstanceState.putBoolean(KEY_FOTO,mFotoPerfilEnviado);
    }

    public static void retrieveState(Bundle savedInstanceState) {
        // A null Bundle leaves the current flags untouched; a Bundle without a given key yields
        // false for that flag.
        if(null != savedInstanceState) {
            mHabilitacaoEnviada = savedInstanceState.getBoolean(KEY_HAB);
            mCondumotoEnviado = savedInstanceState.getBoolean(KEY_CONDU);
            mCompResidenciaEnviado = savedInstanceState.getBoolean(KEY_RESID);
            mChassiMotorEnviado = savedInstanceState.getBoolean(KEY_MOTOR);
            mChassiQuadroEnviado = savedInstanceState.getBoolean(KEY_QUADRO);
            mFotoPerfilEnviado = savedInstanceState.getBoolean(KEY_FOTO);
        }
    }

}
