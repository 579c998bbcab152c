/*
 * Wraps EncryptedSharedPreferences. The constructor obtains an AES-256-GCM master key under the
 * given alias and recreates it when the keystore reports it invalid. It then opens the named file
 * with AES-256-SIV encrypted keys and AES-256-GCM encrypted values. If opening fails with a
 * KeyStoreException, sharedPrefs stays null: every getter returns its default and every put does
 * nothing. Other checked exceptions are rethrown unchanged through sneakyThrow.
 */
package com.example.commoncodelibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Objects;

public final class SecurePrefs {
    private final MasterKey masterKey;
    private SharedPreferences sharedPrefs;

    /**
     * Loads the Android keystore (load(null) is required before any lookup) and removes the entry
     * under the alias, so the next MasterKey build generates a fresh key. Data encrypted with the
     * removed key can no longer be decrypted. A KeyStoreException is only logged, while load
     * failures such as IOException propagate unchecked.
     */
    private final void deleteInvalidKey(String keyAlias) {

        try {
            try {

                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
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
        try {
            // Other GeneralSecurityException or IOException failures from create leave through the
            // outer catch unchanged, and the constructor does not finish.
            sharedPrefs = EncryptedSharedPreferences.create(context.getApplicationContext(),
                    sharedPrefName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (KeyStoreException e) {
            Log.d("SharedPrefs", "e: " + e.getMessage() + " ");
        }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }


    }

    /**
     * MasterKey.Builder returns the existing key under the alias or generates one. An invalid key
     * is deleted and built once more; a failure of that second build is rethrown unchanged.
     */
    private MasterKey getOrCreateMasterKey(Context context, String keyAlias) {
        try {
        try {
            MasterKey masterKey =
                    new MasterKey.Builder(context, keyAlias)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).setUserAuthenticationRequired(false).build();
            Objects.requireNonNull(masterKey);
            return masterKey;

        } catch (KeyPermanentlyInvalidatedException e) {

            // This catch must stay ahead of the InvalidKeyException one:
            // KeyPermanentlyInvalidatedException is its subclass, and Java rejects a subclass
            // catch placed after its superclass.
            Log.d("SharedPrefs", "getOrCreateMasterKey: e = " + e.getLocalizedMessage());

            deleteInvalidKey(keyAlias);
            // The rebuilt key leaves out setUserAuthenticationRequired(false), so it takes the
            // builder's default for that setting.
            MasterKey masterKey =
                    new MasterKey.Builder(context, keyAlias)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

            Objects.requireNonNull(masterKey);
            return masterKey;

        } catch (InvalidKeyException e2) {

            Log.d("SharedPrefs", "getOrCreateMasterKey: e = " + e2.getLocalizedMessage());

            deleteInvalidKey(keyAlias);
            MasterKey masterKey =
                    new MasterKey.Builder(context, keyAlias)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

            return masterKey;
        }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Each put opens its own editor and applies one value asynchronously; apply reports no write
     * failure to the caller.
     */
    public final void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPrefs != null ? sharedPrefs.edit() : null;
        if (editor != null) {
            editor.putString(key, value);
        }

        if (editor != null) {
            editor.apply();
        }


    }

    public final String getString(String key, String defValue) {
        SharedPreferences sharedPreferences = sharedPrefs;

        if (sharedPreferences != null) {
            String value = sharedPreferences.getString(key, defValue);
            if (value != null) {
                return value;
            }
        }

        return defValue;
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

    public final int getInt(String key, int defValue) {
        SharedPreferences preferences = sharedPrefs;
        return preferences != null ? preferences.getInt(key, defValue) : defValue;
    }

    public final void putFloat(String key, Float value) {
        SharedPreferences.Editor editor = sharedPrefs != null ? sharedPrefs.edit() : null;
        if (editor != null) {
            // A null Float is stored as 0.0, so a later read returns 0.0 rather than the reader's
            // default.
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

    public final long getLong(String key, long defValue) {
        SharedPreferences preferences = sharedPrefs;
        return preferences != null ? preferences.getLong(key, defValue) : defValue;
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

    public final boolean getBoolean(String key, boolean defValue) {
        SharedPreferences preferences = sharedPrefs;
        return preferences != null ? preferences.getBoolean(key, defValue) : defValue;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so the unchecked cast is erased and
        // the original throwable leaves unchanged. The return type lets callers write throw
        // sneakyThrow(...) to end a path.
        throw (T) thrown;
    }
}
