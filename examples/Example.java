import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.lorbebex.tomoauth.crypto.CryptoLib;

/**
 * Encrypts the text given as the second argument with the key given as the first, prints the
 * blob's length and Base64, then decrypts it with the same key and prints the text that comes back.
 */
public class Example {

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: Example KEY TEXT");
            System.exit(2);
        }
        CryptoLib cryptoLib = CryptoLib.getInstance();

        byte[] blob = cryptoLib.encrypt(args[0], args[1]);
        if (blob == null) {
            System.err.println("encrypt failed: the key must be 16, 24 or 32 bytes");
            System.exit(1);
        }
        System.out.println("length: " + blob.length);
        System.out.println("base64: " + Base64.getEncoder().encodeToString(blob));

        byte[] plainText = cryptoLib.decrypt(args[0], blob);
        System.out.println("text:   " + new String(plainText, StandardCharsets.UTF_8));
    }
}
