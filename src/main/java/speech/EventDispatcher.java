package speech;

/**
 * Takes each tracked event as one JSON string.
 */
public interface EventDispatcher {
    /**
     * A newline inside json would split the event across two lines of the event log.
     */
    void dispatch(String json);
}
