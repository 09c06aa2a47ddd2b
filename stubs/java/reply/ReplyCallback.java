package reply;

/** Stand-in for a messaging library's reply callback, a fragment of another library merged into this project: the called member only. */
public interface ReplyCallback {
    void reply(Object payload);
}
