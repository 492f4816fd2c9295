package uk.co.syvovel.thechairmansbao.Other.Constants;

public class Constants {

    /**
     * The fixed 16-byte IV that AccountSyncUtilsAm gives Encryption.getDefault for the stored
     * password.
     */
    public static final byte[] ENCRYPTION_BYTE = new byte[16];
}
