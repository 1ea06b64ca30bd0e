/*
 * Reads the running app's own signing certificates through PackageManager, parses each one as an
 * X.509 certificate, and turns its SHA-1 digest into a colon-separated upper-case hex fingerprint
 * using toHex. getSignatureHashes is the public entry point and shortens each fingerprint with
 * getLastNChars. Any lookup, parse or digest exception makes the whole result null rather than a
 * partial array.
 */
package app.update2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.Nullable;

import app.util.StringUtilsKt;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

class SignatureUtils {

    /**
     * Yields one fingerprint per signature, in the order PackageManager lists them.
     */
    private static String[] getCertificateFingerprints(Context context) {
        PackageInfo packageInfo;
        PackageManager pm = context.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // A missing package or an empty signature list gives null, never an empty array.
        if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length <= 0) {
            return null;
        }

        Signature[] signatures = packageInfo.signatures;
        String[] fingerprints = new String[signatures.length];
        for (int i = 0; i < signatures.length; ++i) {
            byte[] signatureBytes = signatures[i].toByteArray();
            CertificateFactory certFactory;
            ByteArrayInputStream stream = new ByteArrayInputStream(signatureBytes);

            X509Certificate cert;
            try {
                // The factory is fetched again for every signature, and a failure here abandons
                // every fingerprint gathered so far.
                certFactory = CertificateFactory.getInstance("X509");
                if (certFactory == null) {
                    return null;
                }

                // The raw signature bytes are read as an encoded certificate; a parse error
                // returns null for all signatures.
                cert = (X509Certificate) certFactory.generateCertificate(stream);
                if (cert == null) {
                    return null;
                }
            } catch (CertificateException e) {
                e.printStackTrace();
                return null;
            }

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA1");
                if (md != null) {
                    // The digest covers the certificate's re-encoded form, not the raw signature
                    // bytes.
                    byte[] digestBytes = md.digest(cert.getEncoded());
                    if (digestBytes != null) {
                        fingerprints[i] = toHex(digestBytes);
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        return fingerprints;
    }

    @Nullable
    public static String[] getSignatureHashes(Context context) {
        String[] originalHashes = getCertificateFingerprints(context);
        // A null or empty array is passed through unchanged.
        if (originalHashes != null && originalHashes.length > 0) {
            String[] hashes = new String[originalHashes.length];
            for (int i = 0; i < originalHashes.length; ++i) {
                // Colons are removed first so that the length of 8 counts hex digits rather than
                // separators.
                hashes[i] = StringUtilsKt.getLastNChars(originalHashes[i].replace(":", ""), 8);
            }
            return hashes;
        } else {
            return originalHashes;
        }
    }

    // Formats bytes as colon-separated upper-case hex pairs; negative bytes are
    // sign-extended by toHexString, so only the last two digits are kept.
    private static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder(buffer.length * 2);
        String ahex;
        for (int i = 0; i < buffer.length; i++) {
            // toHexString sign-extends negative bytes, for example -1 gives "ffffffff", which is
            // trimmed to "ff". The byte 10 gives "a", which is padded to "0a".
            ahex = Integer.toHexString(buffer[i]);
            final int l = ahex.length();
            if (l == 1) {
                ahex = "0" + ahex;
            } else if (l > 2) {
                ahex = ahex.substring(l - 2, l);
            }
            sb.append(ahex.toUpperCase());
            // No colon follows the last pair, so a 20-byte SHA-1 digest gives 20 pairs and 19
            // colons.
            if (i < buffer.length - 1) {
                sb.append((char) ':');
            }
        }

        return sb.toString();
    }
}
