package com.telrolin.core.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Armazenamento do Aurora OS: caminhos lógicos como {@code USUARIO/...} e {@code SYS.H/...}.
 */
public interface Storage {

    /**
     * All paths are logical, such as USUARIO/... or SYS.H/....
     */
    boolean exists(String path);
    boolean createDirectory(String path);
    boolean delete(String path);
    List<String> listDirectory(String path);
    boolean isDirectory(String path);

    /** Stream do arquivo, ou null se não puder ser aberto. */
    InputStream readFile(String path);

    /** Stream de escrita (cria as pastas), ou null se não puder ser aberto. */
    OutputStream writeFile(String path, boolean append);

    /**
     * Maps a logical path to its real location on disk.
     */
    String resolveAbsolutePath(String path);
    String getRoot();
}
