package lib.store.billing.util;

/**
 * Stand-in for the store billing service's result: a response code (0 is success) and a message.
 */
public class IabResult {
    public int response;
    public String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Message kept as given; the library appends the response description.
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }
}
