/*
 * Dispositivo de red de reemplazo (stand-in): un servidor SSH local que hace
 * de router tipo Cisco para probar SolveTix_2. No es parte de la libreria.
 * Prompt "Router>", eco de cada linea, la ejecuta con /bin/sh -c en esta
 * maquina y pagina la respuesta con --More-- cada 23 lineas.
 */
package dispositivo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class Dispositivo extends AbstractCommandSupport {

    private static final String PROMPT = "Router>";
    private static final int LINEAS_POR_PANTALLA = 23;

    public Dispositivo() {
        super("shell", null);
    }

    /** Levanta el servidor en 127.0.0.1 puerto 22 con un solo usuario y clave */
    public static SshServer iniciar(String usuario, String clave) throws IOException {
        SshServer servidor = SshServer.setUpDefaultServer();
        servidor.setHost("127.0.0.1");
        servidor.setPort(22);
        servidor.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        servidor.setPasswordAuthenticator((u, c, sesion) -> usuario.equals(u) && clave.equals(c));
        servidor.setShellFactory(canal -> new Dispositivo());
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws Exception {
        iniciar(args[0], args[1]);
        Thread.currentThread().join();
    }

    /** Atiende la consola hasta que el cliente cierra la sesion */
    public void run() {
        try {
            escribir(PROMPT);
            String linea;
            while ((linea = leerLinea()) != null) {
                if (linea.trim().isEmpty()) {
                    continue;
                }
                escribir(linea + "\r\n");
                if (!ejecutar(linea)) {
                    break;
                }
                escribir(PROMPT);
            }
        } catch (IOException e) {
            // el cliente cerro la sesion
        }
        onExit(0);
    }

    /** Ejecuta el comando y pagina su salida; false si el cliente se fue */
    private boolean ejecutar(String comando) throws IOException {
        // Unlike a router, each line runs as a shell command on this machine, with errors merged
        // into the output.
        Process proceso = new ProcessBuilder("/bin/sh", "-c", comando).redirectErrorStream(true).start();
        proceso.getOutputStream().close();
        BufferedReader salida = new BufferedReader(
                new InputStreamReader(proceso.getInputStream(), StandardCharsets.UTF_8));
        int lineas = 0;
        String linea;
        while ((linea = salida.readLine()) != null) {
            escribir(linea + "\r\n");
            if (++lineas % LINEAS_POR_PANTALLA == 0) {
                escribir(" --More-- ");
                if (getInputStream().read() < 0) {
                    proceso.destroy();
                    return false;
                }
                // borra el --More-- de la pantalla
                escribir("\b\b\b\b\b\b\b\b\b\b");
            }
        }
        return true;
    }

    private String leerLinea() throws IOException {
        InputStream entrada = getInputStream();
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = entrada.read()) != '\n') {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private void escribir(String texto) throws IOException {
        OutputStream salida = getOutputStream();
        salida.write(texto.getBytes(StandardCharsets.UTF_8));
        salida.flush();
    }
}
