/*
 * Derives an identifier from the device's build properties. The concatenated Build fields are
 * hashed, four bytes are taken from the digest, and these are combined with an OS-version byte, a
 * format-type byte, the caller's program id and a check byte that XORs them together. Each caller
 * passes its own SERIAL_PROGRAM_ID constant, so on the same device the check byte differs from
 * program to program.
 */
package vallatro;

import android.os.Build;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SerialNumber {

    public static final byte SERIAL_PROGRAM_ID_ZACA = 1;
    public static final byte SERIAL_PROGRAM_ID_DEBUG_MINI_DUMPER = 2;
    public static final byte SERIAL_PROGRAM_ID_OAKWOOD = 3;
    public static final byte SERIAL_PROGRAM_ID_AUTO_UPDATE = 4;
    public static final byte SERIAL_PROGRAM_ID_DEBUG_LOGGING = 5;

    // type of serial number
    // this is first variant of serial number
    public static final byte SERIAL_VERSION_NUMBER_1 = 1<<4;

    // returns serial number built from a hash of the device build properties,
    // the OS version, the serial type, the program id and a check byte
    public static String getSerialNumber(byte perProgramAuth) {
        String serialString="";
        BigInteger bi;
        String strSerialLowLevel = Build.BOARD+""+Build.BRAND+""+Build.CPU_ABI+""+Build.DEVICE+""+Build.DISPLAY+""+Build.HOST
                + ""+Build.ID+""+Build.MANUFACTURER+""+Build.MODEL+""+Build.PRODUCT+""+Build.TAGS+""+Build.TYPE
                + ""+Build.USER+""+Build.SERIAL;

        try {
            MessageDigest mDigest = MessageDigest.getInstance("");
            mDigest.update(strSerialLowLevel.getBytes(), 0, strSerialLowLevel.length());
            byte[] serialLowLevel = mDigest.digest();

            // Signum 1 reads the digest as a non-negative magnitude.
            bi = new BigInteger(1,serialLowLevel);
        }
        catch (Exception e) {
            // If hashing fails, the four digest bytes below all become zero.
            bi = BigInteger.ZERO;
        }

        // intValue keeps the low 32 bits, that is the last four digest bytes; byte 0 is the lowest
        // of them.
        byte serialLowLevel0 = (byte)((bi.intValue()>>0) & 0xff);
        byte serialLowLevel1 = (byte)((bi.intValue()>>8) & 0xff);
        byte serialLowLevel2 = (byte)((bi.intValue()>>16) & 0xff);
        byte serialLowLevel3 = (byte)((bi.intValue()>>24) & 0xff);

        final byte serialNumberType = SERIAL_VERSION_NUMBER_1;

        // This ORs 0x40 with the SDK level: SDK 21 (0x15) gives 0x55. Levels above 63 share bits
        // with 0x40.
        byte serialLowLevel4 = (byte) (0x40 | Build.VERSION.SDK_INT);

        // Starting value of the check byte before the other bytes are XORed in.
        byte serialLowLevel5 = (byte) 0xef;

        // now we have to combine both serialLowLevel into one serial
        serialLowLevel5 = (byte) (serialLowLevel1 ^ serialLowLevel5);
        serialLowLevel5 = (byte) (serialLowLevel4 ^ serialLowLevel5);
        serialLowLevel5 = (byte) (serialLowLevel0 ^ serialLowLevel5);
        serialLowLevel5 = (byte) (serialLowLevel3 ^ serialLowLevel5);
        serialLowLevel5 = (byte) (serialLowLevel2 ^ serialLowLevel5);

        // XOR does not depend on order, so the check byte is 0xef XOR the four digest bytes, the
        // OS byte and the program id.
        serialLowLevel5 = (byte) (perProgramAuth ^ serialLowLevel5);

        serialString = String.format("",serialLowLevel1,serialNumberType,serialLowLevel0,serialLowLevel4,
                    serialLowLevel3,serialLowLevel2,
                    serialLowLevel5,perProgramAuth);

        return serialString;
    }

}
