package printing;

/** Stand-in for a printing plug-in's PDF page rasterizer, a fragment of another library merged into this project: the called field only. */
public class PrintingJob {
    public android.content.Context context;
}
