package messaging;

/** Stand-in for a messaging library's reply holder, a fragment of another library merged into this project: the called field only. */
public class ReplyHolder {
    public Object callback;
}
