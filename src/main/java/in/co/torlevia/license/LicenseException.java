package in.co.torlevia.license;

import in.co.torlevia.util.de.schlichtherle.util.ObfuscatedString;

/**
 * Exception relating to License Checking.
 */
final class LicenseException extends Exception
{
    /**
     * The response object.
     */
    LicenseResponse response;

    /**
     * The exception message.
     */
    private String message;

    /**
     * Creates a new instance of LicenseException
     *
     * @param message The exception message.
     * @param response The response object.
     */
    private LicenseException(final String message, final LicenseResponse response)
    {
        this.message = message;
        this.response = response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getMessage()
    {
        return this.message;
    }

    /**
     * The default message.
     */
    static final String defaultMessage;

    LicenseException(final String message, final LicenseResponse response, byte b) {
        this(message, response);
    }
    static {
        defaultMessage = new ObfuscatedString(new long[] {-1311448368202949655L, -3948654976314190994L, -2463750537999714196L, -7907696663669594239L}).toString();
    }
}
