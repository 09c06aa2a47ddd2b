package cameracompat;

/** Stand-in for a camera characteristics reader, a fragment of another library merged into this project: the called member only. */
public interface CharacteristicsReader {
    <T> T get(android.hardware.camera2.CameraCharacteristics.Key<T> key);
}
