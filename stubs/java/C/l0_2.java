package C;

/** Stand-in for a camera library's surface, a fragment of another library merged into this project: a deferrable surface. */
public class l0_2 extends androidx.camera.core.impl.D_2 {
}
