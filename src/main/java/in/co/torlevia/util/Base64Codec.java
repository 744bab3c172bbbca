/*
 * Encodes and decodes Base64 through reflection, so the class loads whether or not javax.xml.bind
 * is present. Each method first calls DatatypeConverter, and only when that class is missing does
 * it use java.util.Base64. Any other failure is logged and gives an empty result.
 */
package in.co.torlevia.util;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class Base64Codec {
    private static final Logger logger = Logger.getLogger(Base64Codec.class.getName());

    /**
     * Returns an empty string on failure, which is the same as the encoding of an empty array, so
     * callers cannot tell the two apart. Output is trimmed.
     */
    public static String toBase64(byte[] data) {
           try{
               Class dataTypeConverter = Class.forName ("javax.xml.bind.DatatypeConverter");
               // The parameter type is byte[].class. The object passed to invoke is ignored
               // because printBase64Binary is static.
               Method method = dataTypeConverter.getMethod ("printBase64Binary", new String("").getBytes().getClass());
               Object response = method.invoke(dataTypeConverter, new Object[]{data});
               return response.toString().trim();
         } catch (ClassNotFoundException cnfe) {
             // Java 8+
             try {
                 Class base64 = Class.forName("java.util.Base64");
                 Method getEncoder = base64.getMethod("getEncoder");
                 Object encoderObj = getEncoder.invoke(base64);

                 Class base64Encoder = Class.forName("java.util.Base64$Encoder");
                 Method encodeToString = base64Encoder.getMethod("encodeToString", new String("").getBytes().getClass());
                 Object response = encodeToString.invoke(encoderObj, new Object[]{data});

                 return response.toString().trim();
             } catch (Exception e) {
                 logger.warning(Utils.getStackTraceString(e));
             }
          } catch (Exception e) {
              // Errors other than a missing class, such as an exception thrown inside the encoder,
              // land here and skip the java.util.Base64 fallback.
              logger.warning(Utils.getStackTraceString(e));
          }
          return "";
    }

    /**
     * Returns an empty array on failure. The two decoders differ on bad input: parseBase64Binary
     * is lenient, while the java.util.Base64 decoder throws IllegalArgumentException, which invoke
     * wraps and the catch logs.
     */
    public static byte[] fromBase64(String data) {
        try{
            Class dataTypeConverter = Class.forName ("javax.xml.bind.DatatypeConverter");
            Method method = dataTypeConverter.getMethod ("parseBase64Binary", new String("").getClass());
            Object response = method.invoke(dataTypeConverter, data);
            return (byte[])(byte[])response;
      } catch (ClassNotFoundException cnfe) {
          // Java 8+
          try {
              Class base64 = Class.forName("java.util.Base64");
              Method getDecoder = base64.getMethod("getDecoder");
              Object decoderObj = getDecoder.invoke(base64);

              Class base64Decoder = Class.forName("java.util.Base64$Decoder");
              Method decodeToBytes = base64Decoder.getMethod("decode", new String("").getClass());
              Object response = decodeToBytes.invoke(decoderObj, data);

              return (byte[])(byte[])response;
          } catch (Exception e) {
              logger.warning(Utils.getStackTraceString(e));
          }
       } catch (Exception e) {
           logger.warning(Utils.getStackTraceString(e));
       }

        return new byte[0];
    }
}
