/*
 * Keeps one process-wide playlist and a single JavaFX MediaPlayer in static fields, so the static
 * helpers and the app instance drive the same playback. init starts the JavaFX toolkit and scans
 * the music directory into the playlist. It then plays any file queued before initialization and
 * builds a screen whose canvas calls back into the instance for play, track changes, volume, seek,
 * import, export and delete. Player creation and player commands go through Platform.runLater, so
 * they take effect later on the JavaFX thread. The canvas keeps its own copies of the state, and
 * syncCanvasState refreshes them.
 */
package com.telrolin.app.music;

import com.telrolin.app.launcher.LauncherApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.util.Log;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.media.MediaPlayer;

import javax.swing.SwingUtilities;

public class MusicApp implements Application {
    /**
     * Holds virtual storage paths. When the scan finds no .wav or .mp3 file, it holds one
     * placeholder entry starting with "Nenhuma", which the playback methods detect by that prefix
     * and skip.
     */
    public static List<String> audioFiles = new ArrayList<>();
    /**
     * Index into audioFiles shared by every control. Next wraps from the last entry to 0, and
     * previous wraps from 0 to the last entry.
     */
    public static int currentTrackIndex = 0;
    public static boolean isPlaying = false;
    public static boolean isShuffle = false;
    public static boolean isRepeat = false;
    /**
     * Current position in whole seconds, refreshed from the player by syncCanvasState and set
     * directly by seekTo.
     */
    public static long playbackTicks = 0;
    /**
     * Track length in whole seconds; it stays 0 until the player reports a finite duration.
     */
    public static long totalDuration = 0;
    /**
     * Set by init and read by the static loadMedia to reach storage and notifications; while it is
     * null, loadMedia loads nothing.
     */
    public static OperatingSystem globalOS;

    // JavaFX Media
    public static MediaPlayer mediaPlayer;
    /**
     * Passed to MediaPlayer.setVolume, which takes 0.0 to 1.0, and applied to each new player as
     * it is built.
     */
    public static double volume = 1.0;

    /** File path awaiting playback when the app is not yet initialized. */
    private static String pendingPlayFile = null;

    /** Plays a specific file, or queues it for playback once the app is initialized. */
    public void playFileDirectly(String path) {
        // os is assigned only in init, so a non-null value means toolkit setup and the directory
        // scan have already run.
        if (os != null) {
            // Skipping duplicates leaves a single entry for the path, so indexOf finds it.
            if (!audioFiles.contains(path)) {
                audioFiles.add(path);
            }
            currentTrackIndex = audioFiles.indexOf(path);
            loadMedia(path);
            // Set before the player exists so the task in loadMedia, which checks isPlaying,
            // starts playback once it has built the player.
            isPlaying = true;
            // loadMedia clears the field and builds the new player in a later runLater task, so
            // this only fires if that task has already run; otherwise the flag set above starts
            // it.
            if (mediaPlayer != null) {
                javafx.application.Platform.runLater(() -> mediaPlayer.play());
            }
        } else {
            // Only the most recent queued path is kept; init consumes it and then clears it.
            pendingPlayFile = path;
        }
    }

    /**
     * Static counterpart of togglePlay, callable without the app instance; it flips isPlaying and
     * sends play or pause.
     */
    public static void toggleGlobalPlay() {
        if (mediaPlayer == null) {
            // The placeholder entry is never loaded.
            if (audioFiles.isEmpty() || audioFiles.get(currentTrackIndex).startsWith("Nenhuma"))
                return;
            loadMedia(audioFiles.get(currentTrackIndex));
        }
        if (isPlaying) {
            javafx.application.Platform.runLater(() -> mediaPlayer.pause());
            isPlaying = false;
        } else {
            javafx.application.Platform.runLater(() -> mediaPlayer.play());
            isPlaying = true;
        }
    }

    public static void globalNextTrack() {
        if (audioFiles.isEmpty())
            return;
        // The modulo wraps the index: with 3 tracks, index 2 becomes 0. Unlike nextTrack, this
        // ignores shuffle and repeat and leaves isPlaying as it was.
        currentTrackIndex = (currentTrackIndex + 1) % audioFiles.size();
        loadMedia(audioFiles.get(currentTrackIndex));
        if (isPlaying && mediaPlayer != null) {
            javafx.application.Platform.runLater(() -> mediaPlayer.play());
        }
    }

    public static String getGlobalTrackName() {
        if (audioFiles.isEmpty() || currentTrackIndex < 0 || currentTrackIndex >= audioFiles.size()) {
            return "Nenhuma música";
        }
        String path = audioFiles.get(currentTrackIndex);
        // Returns the part after the last slash, so "USUARIO/Musica/a.mp3" gives "a.mp3"; a path
        // without a slash is returned whole.
        int idx = path.lastIndexOf('/');
        return idx >= 0 ? path.substring(idx + 1) : path;
    }

    private static MusicApp instance;
    private OperatingSystem os;
    private Screen screen;
    private MusicCanvas canvas;

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        globalOS = os;
        instance = this;

        // Initialize JavaFX if not already
        try {
            // Creating a JFXPanel starts the JavaFX toolkit, and invokeAndWait blocks until that
            // is done, so later runLater calls have a running toolkit. setImplicitExit(false)
            // keeps JavaFX alive when no JavaFX window remains. Failures are ignored so init still
            // continues.
            SwingUtilities.invokeAndWait(() -> {
                new javafx.embed.swing.JFXPanel();
                javafx.application.Platform.setImplicitExit(false);
            });
        } catch (Exception ignored) {
        }

        // The scan clears the playlist, so a path queued by playFileDirectly must be added again
        // below.
        loadAudioFiles();
        if (!audioFiles.isEmpty()) {
            currentTrackIndex = 0;
        }

        // Handled after the scan; a queued file from outside the music directory is appended to
        // the playlist.
        if (pendingPlayFile != null) {
            if (!audioFiles.contains(pendingPlayFile)) {
                audioFiles.add(pendingPlayFile);
            }
            currentTrackIndex = audioFiles.indexOf(pendingPlayFile);
            loadMedia(pendingPlayFile);
            isPlaying = true;
            if (mediaPlayer != null) {
                javafx.application.Platform.runLater(() -> mediaPlayer.play());
            }
            pendingPlayFile = null;
        }
        // Built last so the canvas snapshot already holds the pending track's index and playing
        // state.
        buildScreen();
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public void onDestroy() {}

    // ── Screen wiring ────────────────────────────────────────────────────────

    private void buildScreen() {
        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();

        screen = new Screen();
        screen.Title           = "Música";
        screen.TitleVisible    = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width           = W;
        screen.Height          = H;

        // The canvas gets the playlist by reference, so in-place list changes are visible to it at
        // once. The primitive fields are copies that go stale until syncCanvasState runs.
        canvas = new MusicCanvas();

        // Initial state snapshot
        canvas.audioFiles       = audioFiles;
        canvas.currentTrackIndex = currentTrackIndex;
        canvas.isPlaying        = isPlaying;
        canvas.isShuffle        = isShuffle;
        canvas.isRepeat         = isRepeat;
        canvas.playbackTicks    = playbackTicks;
        canvas.totalDuration    = totalDuration;
        canvas.volume           = volume;

        canvas.onTogglePlay     = this::togglePlay;
        canvas.onPrevTrack      = this::prevTrack;
        canvas.onNextTrack      = this::nextTrack;
        canvas.onOpenFile       = this::openFile;
        canvas.onOpenImport     = this::openImport;
        canvas.onExportFile     = this::exportCurrentFile;
        canvas.onDeleteFile     = this::deleteCurrentFile;
        canvas.onVolumeChange   = v -> setVolume(v);
        canvas.onSeekTo         = s -> seekTo(s);
        // Returns to the launcher without stopping the player or changing any playback state.
        canvas.onEscape         = () -> os.launchOrResumeApplication(LauncherApp.class);
        // The shuffle and repeat toggles only flip the static flags, which are read at the next
        // track change or end of media.
        canvas.onToggleShuffle  = () -> { isShuffle = !isShuffle; };
        canvas.onToggleRepeat   = () -> { isRepeat = !isRepeat; };
        canvas.onSyncState      = this::syncCanvasState;

        screen.addComponent(canvas, 0, 0);
    }

    /** Pulls live JavaFX/global state into the canvas. */
    private void syncCanvasState() {
        // canvas is null until buildScreen has run.
        if (canvas == null) return;
        canvas.audioFiles       = audioFiles;
        canvas.currentTrackIndex = currentTrackIndex;
        canvas.isPlaying        = isPlaying;
        canvas.isShuffle        = isShuffle;
        canvas.isRepeat         = isRepeat;
        canvas.playbackTicks    = playbackTicks;
        canvas.totalDuration    = totalDuration;
        canvas.volume           = volume;

        // Sync current playback ticks from MediaPlayer
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            double curSecs = player.getCurrentTime().toSeconds();
            double totSecs = player.getTotalDuration().toSeconds();
            // NaN or infinite values, as reported before the media is ready, become 0. The cast
            // truncates, so 83.9 seconds becomes 83.
            playbackTicks = Double.isNaN(curSecs) || Double.isInfinite(curSecs) ? 0 : (long) curSecs;
            totalDuration = Double.isNaN(totSecs) || Double.isInfinite(totSecs) ? 0 : (long) totSecs;
            canvas.playbackTicks = playbackTicks;
            canvas.totalDuration = totalDuration;
        }
    }

    // ── Audio file management ────────────────────────────────────────────────

    private void loadAudioFiles() {
        // Clearing in place keeps the same list object that the canvas already references.
        audioFiles.clear();
        // The path is relative to the storage root, and the directory is created when missing so
        // the listing has something to read.
        String musicDir = "USUARIO/Musica";
        if (!os.getStorage().exists(musicDir)) {
            os.getStorage().createDirectory(musicDir);
        }
        List<String> files = os.getStorage().listDirectory(musicDir);
        if (files != null) {
            for (String f : files) {
                // Listed entries are bare names joined with the directory. Subdirectories are
                // skipped, and the extension test is case-insensitive, so "Song.MP3" is kept.
                if (os.getStorage().isDirectory(musicDir + "/" + f))
                    continue;
                String l = f.toLowerCase();
                if (l.endsWith(".wav") || l.endsWith(".mp3")) {
                    audioFiles.add(musicDir + "/" + f);
                }
            }
        }
        // The placeholder keeps the list non-empty after a scan; callers recognize it by prefix.
        if (audioFiles.isEmpty()) {
            audioFiles.add("Nenhuma música");
        }
    }

    /**
     * MediaPlayer needs a URI string. DesktopStorage maps the virtual path to an absolute file
     * path; otherwise the virtual path is resolved against the process working directory.
     */
    private static String resolveForPlayer(OperatingSystem operatingSystem, String virtualPath) {
        if (operatingSystem.getStorage() instanceof DesktopStorage) {
            String abs = ((DesktopStorage) operatingSystem.getStorage()).resolveAbsolutePath(virtualPath);
            return new java.io.File(abs).toURI().toString();
        }
        return new java.io.File(virtualPath).toURI().toString();
    }

    // ── Playback controls ────────────────────────────────────────────────────

    private void setVolume(double v) {
        // Stored even when no player exists, so the next player built by loadMedia picks it up.
        volume = v;
        if (canvas != null) canvas.volume = volume;
        if (mediaPlayer != null) {
            javafx.application.Platform.runLater(() -> mediaPlayer.setVolume(volume));
        }
    }

    private void seekTo(int seconds) {
        // The field changes at once, but the seek is sent only when a player exists and its
        // duration is known to be positive.
        playbackTicks = seconds;
        if (mediaPlayer != null && totalDuration > 0) {
            javafx.application.Platform.runLater(() ->
                    mediaPlayer.seek(javafx.util.Duration.seconds(seconds)));
        }
    }

    public void togglePlay() {
        // An out-of-range index or the placeholder track makes this do nothing.
        if (audioFiles.isEmpty() || currentTrackIndex >= audioFiles.size()) return;
        String trackPath = audioFiles.get(currentTrackIndex);
        if (isPlaceholderTrack(trackPath)) return;

        isPlaying = !isPlaying;
        if (canvas != null) canvas.isPlaying = isPlaying;

        // With no player, starting calls loadMedia, which plays once the player is built because
        // isPlaying is already true. Pausing with no player only flips the flag.
        if (mediaPlayer == null) {
            if (isPlaying) loadMedia(trackPath);
        } else {
            if (isPlaying) {
                javafx.application.Platform.runLater(() -> mediaPlayer.play());
            } else {
                javafx.application.Platform.runLater(() -> mediaPlayer.pause());
            }
        }
    }

    private void openFile() {
        // Launches a new file manager instance; the playlist is not rescanned here.
        os.launchApplication(new com.telrolin.app.filemanager.FileManagerApp());
    }

    private void openImport() {
        com.telrolin.app.filemanager.FileManagerApp fm =
                new com.telrolin.app.filemanager.FileManagerApp();
        os.launchApplication(fm);
        // The import dialog is opened on the same instance that was just launched.
        fm.openImportDialog();
    }

    private void exportCurrentFile() {
        if (audioFiles.isEmpty() || currentTrackIndex >= audioFiles.size()) return;
        String trackPath = audioFiles.get(currentTrackIndex);
        if (isPlaceholderTrack(trackPath)) return;

        String virtualPath = trackPath;
        // Runs on its own thread because FileDialog.setVisible blocks until the save dialog is
        // closed.
        new Thread(() -> {
            try {
                String absPath = os.getStorage() instanceof DesktopStorage
                        ? ((DesktopStorage) os.getStorage()).resolveAbsolutePath(virtualPath)
                        : virtualPath;
                File file = new File(absPath);
                // If the file is missing, the thread returns with no notification.
                if (!file.exists()) return;

                FileDialog fd = new FileDialog((Frame) null, "Exportar para o Computador", FileDialog.SAVE);
                fd.setFile(file.getName());
                fd.setVisible(true);
                // getFile returns null when the user cancels, so nothing is copied.
                if (fd.getFile() != null) {
                    String path = fd.getDirectory() + fd.getFile();
                    // A file already at the chosen path is overwritten.
                    Files.copy(file.toPath(), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
                    os.showNotification("Música exportada com sucesso.");
                }
            } catch (Exception e) {
                os.showNotification("Erro ao exportar a música.");
            }
        }).start();
    }

    private void deleteCurrentFile() {
        if (audioFiles.isEmpty() || currentTrackIndex >= audioFiles.size()) return;
        String trackPath = audioFiles.get(currentTrackIndex);
        if (isPlaceholderTrack(trackPath)) return;

        String virtualPath = trackPath;
        // The old player is stopped and disposed on the FX thread, and the field is cleared at
        // once so no later call here uses it.
        if (mediaPlayer != null) {
            MediaPlayer oldPlayer = mediaPlayer;
            javafx.application.Platform.runLater(() -> {
                oldPlayer.stop();
                oldPlayer.dispose();
            });
            mediaPlayer = null;
        }
        if (os.getStorage().exists(virtualPath)) {
            os.getStorage().delete(virtualPath);
            os.showNotification("Música excluída com sucesso.");
        }
        // After the rescan the index is kept when still in range, so the track that moved into the
        // deleted slot becomes current. For example, deleting index 2 of 3 leaves 2 entries and
        // clamps the index to 1. That track is loaded but not played, because isPlaying is false.
        loadAudioFiles();
        if (audioFiles.isEmpty() || audioFiles.get(0).startsWith("Nenhuma")) {
            currentTrackIndex = 0;
            isPlaying = false;
        } else {
            if (currentTrackIndex >= audioFiles.size())
                currentTrackIndex = Math.max(0, audioFiles.size() - 1);
            isPlaying = false;
            loadMedia(audioFiles.get(currentTrackIndex));
        }
        syncCanvasState();
    }

    private boolean isPlaceholderTrack(String trackPath) {
        // A null path and the "Nenhuma" placeholder both count as non-playable.
        return trackPath == null || trackPath.startsWith("Nenhuma");
    }

    /**
     * The old player is disposed on the FX thread and the field is nulled synchronously. The new
     * player is assigned only inside the runLater task, so on the calling thread mediaPlayer stays
     * null until that task runs. A path missing from storage loads nothing and shows no
     * notification.
     */
    private static void loadMedia(String filePath) {
        if (mediaPlayer != null) {
            MediaPlayer oldPlayer = mediaPlayer;
            javafx.application.Platform.runLater(() -> {
                oldPlayer.stop();
                oldPlayer.dispose();
            });
            mediaPlayer = null;
        }
        try {
            if (globalOS != null && globalOS.getStorage().exists(filePath)) {
                String uriStr = resolveForPlayer(globalOS, filePath);
                javafx.application.Platform.runLater(() -> {
                    try {
                        javafx.scene.media.Media media = new javafx.scene.media.Media(uriStr);
                        mediaPlayer = new javafx.scene.media.MediaPlayer(media);
                        mediaPlayer.setVolume(volume);
                        // At end of media, repeat restarts the same track; otherwise nextTrack
                        // advances, honouring shuffle.
                        mediaPlayer.setOnEndOfMedia(() -> {
                            if (isRepeat) {
                                mediaPlayer.seek(javafx.util.Duration.ZERO);
                                mediaPlayer.play();
                            } else if (instance != null) {
                                instance.nextTrack();
                            }
                        });
                        mediaPlayer.setOnError(() ->
                                Log.warn("MusicApp", "MediaPlayer error: " + mediaPlayer.getError(), null));
                        // Reads isPlaying when the task runs, not when loadMedia was called.
                        if (isPlaying) {
                            mediaPlayer.play();
                        }
                    } catch (Exception e1) {
                        Log.warn("MusicApp", "Failed to play track", e1);
                        if (globalOS != null)
                            globalOS.showNotification("Ops! Não consegui tocar essa música.");
                    }
                });
            }
        } catch (Exception e) {
            Log.warn("MusicApp", "Failed to load track", e);
            if (globalOS != null)
                globalOS.showNotification("Ops! Não consegui carregar essa música.");
        }
    }

    public void prevTrack() {
        if (isShuffle && !audioFiles.isEmpty()) {
            // Picks uniformly from all indexes, the current one and the placeholder included.
            currentTrackIndex = (int) (Math.random() * audioFiles.size());
        } else {
            currentTrackIndex--;
            // Wraps from 0 to the last entry; with an empty list the index stays 0.
            if (currentTrackIndex < 0) currentTrackIndex = Math.max(0, audioFiles.size() - 1);
        }
        // For an empty list or the placeholder, nothing is loaded and isPlaying keeps its value.
        if (!audioFiles.isEmpty() && !audioFiles.get(currentTrackIndex).startsWith("Nenhuma")) {
            isPlaying = true;
            loadMedia(audioFiles.get(currentTrackIndex));
        }
        syncCanvasState();
    }

    public void nextTrack() {
        // With repeat on, a next request restarts the current track instead of advancing.
        if (isRepeat && mediaPlayer != null) {
            javafx.application.Platform.runLater(() -> {
                mediaPlayer.seek(javafx.util.Duration.ZERO);
                mediaPlayer.play();
            });
            isPlaying = true;
            syncCanvasState();
            return;
        }
        if (isShuffle && !audioFiles.isEmpty()) {
            currentTrackIndex = (int) (Math.random() * audioFiles.size());
        } else {
            currentTrackIndex++;
            // Wraps past the end back to 0: with 3 tracks, index 2 becomes 0.
            if (currentTrackIndex >= audioFiles.size()) currentTrackIndex = 0;
        }
        if (!audioFiles.isEmpty() && !audioFiles.get(currentTrackIndex).startsWith("Nenhuma")) {
            isPlaying = true;
            loadMedia(audioFiles.get(currentTrackIndex));
        }
        syncCanvasState();
    }

    public boolean isPlaying() { return isPlaying; }

    public String getCurrentTrackName() {
        // Uses the same file-name extraction as getGlobalTrackName but returns "Unknown" when the
        // index is at or past the end.
        if (audioFiles.isEmpty() || currentTrackIndex >= audioFiles.size()) return "Unknown";
        String path = audioFiles.get(currentTrackIndex);
        int idx = path.lastIndexOf('/');
        return idx >= 0 ? path.substring(idx + 1) : path;
    }

    public String getCurrentArtist() { return "Aurora Local Music"; }
}
