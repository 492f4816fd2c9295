package uk.co.syvovel.thechairmansbao.Other.Callbacks;

/**
 * The result of a background task: whether it worked, and a message (an error text or a value
 * such as a new id).
 */
public interface DefaultCallback {
    void onFinished(boolean successful, String message);
}
