package app.mvp;

/**
 * Receives the result handed to a presenter when it is created.
 */
public interface ResultListener {

    /**
     * Invoked with the result delivered to this presenter on creation.
     */
    void onResult(ResultInfo response);
}
