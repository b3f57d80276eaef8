package com.telrolin.app.news;

import com.sun.net.httpserver.HttpServer;
import com.telrolin.app.news.NewsCanvas.Noticia;
import com.telrolin.core.api.Storage;
import com.telrolin.desktop.storage.DesktopStorage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NewsAppTest {

    static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>t</title>"
            + "<item><title>Chuva alaga a capital</title><description><![CDATA[<p>Ruas <b>alagadas</b> &amp; trânsito</p>]]></description>"
            + "<link>http://x/1</link><pubDate>Mon, 01 Jan 2024 10:00:00 -0300</pubDate></item>"
            + "<item><title>Juros ficam estáveis</title><description>Banco Central decide</description><link>http://x/2</link></item>"
            + "<item><title>Seleção de futebol vence amistoso</title><description>Gol no fim</description><link>http://x/3</link></item>"
            + "</channel></rss>";

    @TempDir Path dir;
    Storage storage;
    HttpServer server;
    String body = RSS;

    @BeforeEach
    void start() throws IOException {
        storage = new DesktopStorage(dir.resolve("user"), dir.resolve("sys"));
        serve();
    }

    void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rss", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        });
        server.start();
        System.setProperty("aurora.news.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/rss");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.clearProperty("aurora.news.url");
    }

    @Test
    void fetchParsesItemsAndCachesTheFeed() throws IOException {
        List<Noticia> list = NewsApp.fetch(storage);
        assertEquals(3, list.size());
        Noticia n = list.get(0);
        assertEquals("Chuva alaga a capital", n.titulo);
        assertEquals("Ruas alagadas & trânsito", n.descricao);
        assertEquals("http://x/1", n.link);
        assertEquals("Mon, 01 Jan 2024 10:00:00 -0300", n.data);
        assertTrue(storage.exists(NewsApp.CACHE));

        body = "<html>fora do ar</html>";
        assertThrows(IOException.class, () -> NewsApp.fetch(storage));
        server.stop(0);
        assertThrows(IOException.class, () -> NewsApp.fetch(storage));
    }

    /** An RSS 0.91 feed names its DTD: the feed is read without fetching it. */
    @Test
    void aFeedThatNamesItsDtdIsReadWithoutIt() throws IOException {
        body = RSS.replace("<rss", "<!DOCTYPE rss SYSTEM \"rss-0.91.dtd\"><rss");
        assertEquals(3, NewsApp.fetch(storage).size());
    }

    @Test
    void topNewsComesFromTheCacheOrTheFeedAndNeverFails() throws IOException {
        server.stop(0);
        String offline = NewsApp.getTopNewsSync(storage);
        assertTrue(!offline.isBlank() && !offline.contains("**"), offline);

        serve();
        String fresh = NewsApp.getTopNewsSync(storage);
        assertTrue(fresh.startsWith("- **Chuva alaga a capital**: Ruas alagadas & trânsito\n"), fresh);
        assertEquals(3, fresh.split("\n").length);
        assertTrue(storage.exists(NewsApp.CACHE));

        server.stop(0);
        assertEquals(fresh, NewsApp.getTopNewsSync(storage));
    }

    @Test
    void likedWordsMoveRelatedNewsUp() throws IOException {
        List<Noticia> list = NewsApp.parse(new java.io.ByteArrayInputStream(RSS.getBytes(StandardCharsets.UTF_8)));
        Noticia liked = new Noticia();
        liked.titulo = "Final do futebol lota o estádio";
        List<String> interests = NewsApp.keywords(liked);
        assertEquals(List.of("final", "futebol", "estádio"), interests);
        NewsApp.sortByInterests(list, interests);
        assertEquals(List.of("Seleção de futebol vence amistoso", "Chuva alaga a capital", "Juros ficam estáveis"),
                list.stream().map(n -> n.titulo).toList());

        try (OutputStream out = storage.writeFile(NewsApp.INTERESTS, false)) { out.write("juros\n".getBytes(StandardCharsets.UTF_8)); }
        assertTrue(NewsApp.getTopNewsSync(storage).startsWith("- **Juros ficam estáveis**"));
    }
}
