package in.co.torlevia.license;

/**
 * The license server refused a lease; the response holds its answer (validity, denial code).
 */
final class LeaseException extends Exception
{
    /**
     * The response object.
     */
    final LeaseResponse response;

    LeaseException(final String message, final LeaseResponse response)
    {
        super(message + response.getDeniedCode());
        this.response = response;
    }
}
