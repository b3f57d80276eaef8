/*
 * Pulls the for-loop example out of the generated help text, wraps it in a main function and runs
 * it in the C interpreter, checking that the IDE console prints 0 through 9.
 */
package com.telrolin.app.help;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrolin.app.ide.IdeConsoleTab;
import com.telrolin.core.engine.CEngine;

import org.junit.jupiter.api.Test;

class HelpAppTest {

    @Test
    void testarExemploRunsTheForExampleInTheIdeConsole() {
        String doc = HelpApp.generateFullDocumentation();
        int at = doc.indexOf("Comando: for(");
        // The example runs from just after "Exemplo: " to the first blank line following the for(
        // heading.
        String example = doc.substring(doc.indexOf("Exemplo: ", at) + "Exemplo: ".length(), doc.indexOf("\n\n", at));
        IdeConsoleTab console = new IdeConsoleTab();
        new CEngine.CInterpreter(console).run(HelpApp.wrapExampleInMain(example));
        assertEquals("0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n", String.join("\n", console.getConsoleLines()));
    }
}
