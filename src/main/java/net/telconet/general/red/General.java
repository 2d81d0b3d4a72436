package net.telconet.general.red;

import java.net.InetAddress;

public class General {

    /** tiempo maximo de espera de la respuesta del host, en milisegundos */
    private static final int TIMEOUT_ALCANZABLE = 5000;

    /** Indica si el host responde a nivel de red (ping) */
    public static boolean hostEsAlcanzable(String host) {
        try {
            // Without ICMP privileges Java tries TCP port 7 instead, so a live host may still
            // report unreachable.
            return InetAddress.getByName(host).isReachable(TIMEOUT_ALCANZABLE);
        } catch (Exception e) {
            // nombre desconocido o error de red: no es alcanzable
            return false;
        }
    }
}
