package androidx.camera.core.impl;

/** Stand-in for a camera library's deferrable surface, a fragment of another library merged into this project: the called members only. */
public class D_2 {
    public Object e;

    public void a() {
    }
}
