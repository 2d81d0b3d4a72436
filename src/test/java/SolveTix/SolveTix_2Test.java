/*
 * Tests of the SolveTix_2 SSH client against a local SSH server started once for all tests, with
 * user admin and password clave. The server echoes each line, runs it with /bin/sh, pauses its
 * output with --More-- every 23 lines and ends each reply with the prompt Router>. Each test opens
 * its own client session.
 */
package SolveTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;

import com.jcraft.jsch.JSchException;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dispositivo.Dispositivo;

/**
 * The class timeout makes a read that never finds its marker fail the test instead of hanging it.
 */
@Timeout(30)
class SolveTix_2Test {

    private static SshServer router;

    @BeforeAll
    static void iniciarRouter() throws IOException {
        // Binds loopback port 22; every test shares this server until detenerRouter stops it.
        router = Dispositivo.iniciar("admin", "clave");
    }

    @AfterAll
    static void detenerRouter() throws IOException {
        router.stop();
    }

    private static SolveTix_2 conectado() throws Exception {
        SolveTix_2 ssh = new SolveTix_2("127.0.0.1");
        ssh.conectar("admin", "clave");
        return ssh;
    }

    @Test
    void conectaYDesconecta() throws Exception {
        SolveTix_2 ssh = conectado();
        assertTrue(ssh.estaConectado());
        ssh.desconectar();
        assertFalse(ssh.estaConectado());
    }

    @Test
    void claveErradaNoConecta() {
        SolveTix_2 ssh = new SolveTix_2("127.0.0.1");
        // A wrong password makes conectar throw, and the client must report that it is not
        // connected.
        assertThrows(JSchException.class, () -> ssh.conectar("admin", "otra"));
        assertFalse(ssh.estaConectado());
    }

    @Test
    void hostNoAlcanzableSeRechazaSalvoSinPing() {
        // Names under .invalid never resolve, so the first attempt fails the reachability check
        // with IOException. After habilitarPruebaPing(false) that check is skipped, and the SSH
        // connect itself fails with JSchException.
        SolveTix_2 ssh = new SolveTix_2("equipo.invalid");
        IOException e = assertThrows(IOException.class, () -> ssh.conectar("admin", "clave"));
        assertTrue(e.getMessage().contains("no es alcanzable"));
        ssh.habilitarPruebaPing(false);
        assertThrows(JSchException.class, () -> ssh.conectar("admin", "clave"));
    }

    @Test
    void respuestaPaginadaSinMore() throws Exception {
        SolveTix_2 ssh = conectado();
        // Sixty lines pass two 23-line pauses, so the result must contain neither --More-- nor the
        // backspaces that erase it.
        ssh.escribir("seq 1 60");
        String respuesta = ssh.leerHasta("Router>", false);
        ssh.desconectar();
        assertTrue(respuesta.contains("\n1\r") && respuesta.contains("\n60\r"), respuesta);
        assertFalse(respuesta.contains("--More--") || respuesta.contains("\b"), respuesta);
    }

    @Test
    void leerHastaSeDetieneEnElPrompt() throws Exception {
        SolveTix_2 ssh = conectado();
        ssh.escribir("echo hola");
        // The marker never arrives, so with true the read must stop at the prompt and return text
        // ending in Router followed by obtenerPrompt().
        String respuesta = ssh.leerHasta("nunca", true);
        ssh.desconectar();
        assertTrue(respuesta.contains("hola") && respuesta.endsWith("Router" + ssh.obtenerPrompt()), respuesta);
    }

    @Test
    @Timeout(90)
    void leerHastaTerminaSiNoLleganMasDatos() throws Exception {
        // One session sends a command and the other sends nothing. Neither ever sees the marker,
        // so both reads must return null once data stops. The second read runs asynchronously so
        // both waits overlap.
        SolveTix_2 conEco = conectado(), sinEco = conectado();
        conEco.escribir("echo hola");
        CompletableFuture<String> espera = CompletableFuture.supplyAsync(() -> sinEco.leerHasta("nunca", false));
        assertNull(conEco.leerHasta("nunca", false));
        assertNull(espera.get());
        conEco.desconectar();
        sinEco.desconectar();
    }

    @Test
    void interruptoresImprimenTraficoYStack() throws Exception {
        SolveTix_2 ssh = conectado();
        SolveTix_2 sinConectar = new SolveTix_2("127.0.0.1");
        // Keeps the real streams so that finally restores them even if an assertion fails.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream consola = new ByteArrayOutputStream();
        System.setOut(new PrintStream(consola, true));
        System.setErr(new PrintStream(consola, true));
        try {
            ssh.permitirImprimirBuffer(true);
            ssh.escribir("echo hola");
            ssh.leerHasta("Router>", false);
            // With stack printing off, this write on an unconnected client prints nothing, which
            // the endsWith check below confirms.
            sinConectar.escribir("x");
            String trafico = consola.toString("UTF-8");
            // The expected traffic is the sent command, then the server's echo, the output and the
            // prompt, each line ending in CRLF.
            assertTrue(trafico.endsWith("echo hola\necho hola\r\nhola\r\nRouter>"), trafico);
            sinConectar.permitirImprimirStackEnExcepcion(true);
            sinConectar.escribir("x");
            // Once stack printing is on, the same failed write prints a NullPointerException
            // trace.
            assertTrue(consola.toString("UTF-8").contains("NullPointerException"));
        } finally {
            System.setOut(out);
            System.setErr(err);
            ssh.desconectar();
        }
    }
}
