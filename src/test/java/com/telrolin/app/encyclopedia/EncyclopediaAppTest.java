/*
 * Checks that an HTML article whose h3 heading is empty loads through fromHtmlFile and initialises
 * without error, yielding a screen.
 */
package com.telrolin.app.encyclopedia;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.FakeDevices;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

class EncyclopediaAppTest {

    @TempDir
    Path dir;

    /** An article with an empty heading opens. */
    @Test
    void anArticleWithAnEmptyHeadingOpens() throws Exception {
        Path article = dir.resolve("artigo.html");
        // The empty h3 is the case under test; the title and paragraph give the parser ordinary
        // content around it.
        Files.writeString(article, "<html><head><title>Sol</title></head><body><h3></h3><p>O Sol é uma estrela.</p></body></html>",
                StandardCharsets.UTF_8);
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getDisplay") ? FakeDevices.display(new ArrayList<>()) : null);
        EncyclopediaApp app = EncyclopediaApp.fromHtmlFile(article.toString());
        app.init(os);
        assertNotNull(app.getScreen());
    }
}
