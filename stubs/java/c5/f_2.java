package c5;

/** Stand-in for a printing plug-in's PDF page rasterizer, a fragment of another library merged into this project: the called field only. */
public class f_2 {
    public android.content.Context a;
}
