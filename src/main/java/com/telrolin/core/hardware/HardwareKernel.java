/*
 * Gives access to the shared slot array and remaining time held in AuroraGlobals. memoriareadint
 * returns a string and turns an out-of-range slot or a null or empty entry into "0". Writes are
 * delegated to AuroraGlobals.memoriawriteint.
 */
package com.telrolin.core.hardware;

import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;

public class HardwareKernel {
    private final OperatingSystem os;

    public HardwareKernel(OperatingSystem os) {
        this.os = os;
    }

    // =========================================================
    // MOTOR DE MEMÓRIA COMPARTILHADA DO SISTEMA
    // =========================================================
    
    public String memoriareadint(int slot) {
        if (slot >= 0 && slot < AuroraGlobals.memoria_do_sistema.length) {
            // Lê o valor do slot; nulo ou vazio vale "0"
            String value = AuroraGlobals.memoria_do_sistema[slot];
            return (value == null || value.isEmpty()) ? "0" : value;
        }
        return "0";
    }

    /**
     * Example: a slot holding "12" gives 12, while "abc" fails parsing and gives 0, the same as an
     * empty slot.
     */
    public int memoriareadintAsInt(int slot) {
        try {
            return Integer.parseInt(memoriareadint(slot));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void memoriawriteint(int slot, String value) {
        AuroraGlobals.memoriawriteint(slot, value);
    }

    // =========================================================
    // TEMPO RESTANTE
    // =========================================================
    public int temporestante() {
        return AuroraGlobals.temporestante();
    }
}
