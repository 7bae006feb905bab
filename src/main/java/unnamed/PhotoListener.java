package unnamed;

/**
 * Told by FileBrowser which file the user picked.
 */
public interface PhotoListener {
    void onFileChosen(String path);
}
