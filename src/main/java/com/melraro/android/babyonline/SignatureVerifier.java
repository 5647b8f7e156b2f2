/*
 * Decides whether any certificate the installed package is signed with has a SHA-1 digest equal to
 * the fingerprint given at construction; isValid works this out again on each call.
 */
package com.melraro.android.babyonline;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks that the app is signed with the certificate of the given SHA-1 fingerprint
 * ("D3:85:...").
 */
public class SignatureVerifier {

    private final Context mContext;
    private final String mFingerprint;

    public SignatureVerifier(Context context, String sha1Fingerprint) {
        mContext = context;
        mFingerprint = sha1Fingerprint;
    }

    public boolean isValid() {
        try {
            Signature[] signatures = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null) {
                return false;
            }
            for (Signature signature : signatures) {
                // Each certificate is hashed on its own with a fresh digest, so a match on any one
                // of several signers is enough.
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    if (sb.length() > 0) sb.append(':');
                    // Two uppercase hex digits per byte, joined by colons: bytes 0xD3, 0x85 give
                    // "D3:85". The compare below ignores case.
                    sb.append(String.format("%02X", b));
                }
                if (sb.toString().equalsIgnoreCase(mFingerprint)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // A missing package or digest algorithm is logged and reported as not valid.
            App.logException(e);
        }
        return false;
    }
}
