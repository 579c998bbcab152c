package com.example.commoncodelibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import n1.a_2;
import n1.c_2;
import t4.k_2;

public final class SecurePrefs {
    private final c_2 masterKey;
    private SharedPreferences sharedPrefs;

    private final void deleteInvalidKey(String keyAlias) {

        try {
            try {

                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load((KeyStore.LoadStoreParameter) null);
                keyStore.deleteEntry(keyAlias);

            } catch (KeyStoreException e) {
                Log.d("SharedPrefs", "deleteInvalidKey: e = " + e.getLocalizedMessage());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }




    public SecurePrefs(Context context, String sharedPrefName, String keyAlias) {
        super();
        masterKey = getOrCreateMasterKey(context, keyAlias);

        try {
            sharedPrefs = a_2.a(context.getApplicationContext(),
                    sharedPrefName,
                    masterKey,
                    a_2.c_2.AES256_SIV,
                    a_2.d_2.AES256_GCM
            );
        } catch (KeyStoreException e) {
            Log.d("SharedPrefs", "e: " + e.getMessage() + " ");
        }


    }

    private c_2 getOrCreateMasterKey(Context context, String keyAlias) {

        try {
            c_2 masterKey =
                    new c_2.a_2(context, keyAlias)
                            .b(c_2.b_2.AES256_GCM).c(false).a();
            k_2.b(masterKey);
            return masterKey;

        } catch (KeyPermanentlyInvalidatedException e) {

            Log.d("SharedPrefs", "getOrCreateMasterKey: e = " + e.getLocalizedMessage());

            deleteInvalidKey(keyAlias);
            c_2 masterKey =
                    new c_2.a_2(context, keyAlias)
                            .b(c_2.b_2.AES256_GCM).a();

            k_2.b(masterKey);
            return masterKey;

        } catch (InvalidKeyException e2) {

            Log.d("SharedPrefs", "getOrCreateMasterKey: e = " + e2.getLocalizedMessage());

            deleteInvalidKey(keyAlias);
            c_2 masterKey =
                    new c_2.a_2(context, keyAlias)
                            .b(c_2.b_2.AES256_GCM).a();

            return masterKey;
        }

    }


    public final void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPrefs != null ? sharedPrefs.edit() : null;
        if (editor != null) {
            editor.putString(key, value);
        }

        if (editor != null) {
            editor.apply();
        }


    }

    public final String getString(String key, String deftype) {
        SharedPreferences sharedPreferences = sharedPrefs;

        if (sharedPreferences != null) {
            String value = sharedPreferences.getString(key, deftype);
            if (value != null) {
                return value;
            }
        }

        return deftype;
    }

    public final void putInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPrefs != null ? sharedPrefs.edit() : null;
        if (editor != null) {
            editor.putInt(key, value);
        }

        if (editor != null) {
            editor.apply();
        }


    }

    public final int getInt(String key, int defType) {
        SharedPreferences preferences = sharedPrefs;
        return preferences != null ? preferences.getInt(key, defType) : defType;
    }

    public final void putFloat(String key, Float value) {
        SharedPreferences.Editor editor = sharedPrefs != null ? sharedPrefs.edit() : null;
        if (editor != null) {
            editor.putFloat(key, value != null ? value.floatValue() : 0.0F);
        }

        if (editor != null) {
            editor.apply();
        }


    }


    public final void putLong(String key, long value) {
        SharedPreferences.Editor editor = sharedPrefs != null ? sharedPrefs.edit() : null;
        if (editor != null) {
            editor.putLong(key, value);
        }

        if (editor != null) {
            editor.apply();
        }


    }

    public final long getLong(String key, long defType) {
        SharedPreferences preferences = sharedPrefs;
        return preferences != null ? preferences.getLong(key, defType) : defType;
    }


    public final void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPrefs != null ? sharedPrefs.edit() : null;
        if (editor != null) {
            editor.putBoolean(key, value);
        }

        if (editor != null) {
            editor.apply();
        }


    }

    public final boolean getBoolean(String key, boolean defType) {
        SharedPreferences preferences = sharedPrefs;
        return preferences != null ? preferences.getBoolean(key, defType) : false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
