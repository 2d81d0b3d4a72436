package SolveTix;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import net.telconet.general.red.General;

/**
 * Holds one SSH shell session to a single host on port 22, with a channel writer and reader that
 * are reused for every command.
 */
public class SolveTix_2 extends JSch {

    /** hostname */
    private String hostname;
    /** prompt */
    private String prompt;
   
    /** constructor */
    public SolveTix_2(String host) {
        hostname = host;
    }
    
     public void inicializarConexion(String usuario, String clave) throws JSchException, IOException {
        prompt = ">";
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session = getSession(usuario, hostname, 22);
        session.setPassword(clave);
        session.setConfig(config);
        session.connect(TIMEOUT_CONNECT);
        canal = session.openChannel("shell");
        // The streams are taken before canal.connect so that output sent right after the channel
        // opens is captured.
        datosHaciaServidor = new OutputStreamWriter(canal.getOutputStream());
        datosDesdeServidor = canal.getInputStream();
        canal.connect(TIMEOUT_CONNECT);
     
        ((ChannelShell)canal).setPtyType("vt102");
    }
     
     public void conectar(String usuario, String clave) throws JSchException, IOException {
        // The ping check runs only while probarPing is true, which is the default.
        if((probarPing) && (!General.hostEsAlcanzable(hostname))) {
            throw new IOException("[ " + hostname + " ] El host no es alcanzable a nivel de red ...");
        }
        inicializarConexion(usuario,clave);
        // Consumes the login banner up to the first prompt, so the next read starts with command
        // output.
        leerHasta(prompt, true); 
    }
     
      /** Indica si esta conectado o no a la sesion ssh */
    public boolean estaConectado() {
        return (session != null) && (session.isConnected());
    }

    /** Desconexion de la sesion ssh */
    public void desconectar() {
        // Only valid after inicializarConexion, because session is null until then.
        session.disconnect();
    }
    
    /** Metodo para escribir sobre la sesion abierta ssh */
    public void escribir(String valor) {
        try {
            datosHaciaServidor.write(valor + "\n");
            datosHaciaServidor.flush();
            if(imprimirBuffer) {
                System.out.println(valor);
            }
        } catch (Exception e) {
            if(imprimirStackEnExcepcion) {
                e.printStackTrace();
            }
        }
    }
      
     /**
      * Returns the output once patron is seen, or at the first prompt character if requested.
      * Returns null on timeout, after the no-data limit or on an exception. patron must not be
      * empty.
      */
     public String leerHasta(String patron, boolean detenerSiContienePrompt) {
        try {
            TimerTask temporizador = new TimerTask() {
                public void run() {
                    continuar = false;
                }
            };
            // Daemon timer, so it never keeps the JVM alive. After 60000 ms it clears continuar
            // and the loop ends.
            Timer t = new Timer(true);
            t.schedule(temporizador, MAX_TIMER_RECEIVE_DATA);
            contNoData = 0;
            char ultimoCaracter = patron.charAt(patron.length() - 1);
            char ultimoCaracterPrompt = prompt.charAt(prompt.length()-1);
            StringBuffer sb = new StringBuffer();
            continuar = true;
            while(continuar && datosDesdeServidor.available() == 0 && !canal.isEOF()) {
                Thread.sleep(10);
            }
            // When the timer has fired, ch is 0, which ends the do-while immediately.
            char ch = (char) (continuar ? datosDesdeServidor.read() : 0);
            do {
                if(imprimirBuffer) {
                    System.out.print(ch);
                }
                char caracterAnterior = ch;
                sb.append(ch);
                
                if(ch == '-' && sb.toString().length() >= 8 &&
                        sb.toString().substring(sb.toString().length()-8, sb.toString().length()).equals("--More--")) {
                    // cisco ssh solicita regresar la "pantalla" para mostrar mas resultados
                    datosHaciaServidor.write(" \n");
                    datosHaciaServidor.flush();
                }
                // The cheap character test runs first, so the buffer is turned into a string only
                // when the last character matches.
                if (ch == ultimoCaracter && sb.toString().endsWith(patron)) {
                    t.cancel();
                    // Removes backspaces and the pager marker that the "--More--" handling leaves
                    // in the text.
                    return sb.toString().replaceAll("\b", "").replaceAll("--More--", "");
                }
                // This stops at any '>' in the output, even in the middle of a line, not only at
                // the real prompt.
                if(detenerSiContienePrompt && ch == ultimoCaracterPrompt) {
                    t.cancel();
                    return sb.toString().replaceAll("\b", "").replaceAll("--More--", "");
                }
                while(continuar && datosDesdeServidor.available() == 0 && !canal.isEOF()) {
                    Thread.sleep(10);
                }
                ch = (char) (continuar ? datosDesdeServidor.read() : 0);
                // fin de flujo repetido (read() == -1) cuenta como ausencia de datos
                if((ch > 255) && (ch == caracterAnterior)) {
                    contNoData++;
                }
                // With a limit of 15, the loop stops after 15 repeated end-of-stream reads.
                if(contNoData >= MAX_NO_DATA) {
                    t.cancel(); continuar = false;
                }
            } while(continuar && ch > 0);
        } catch (Exception e) {
            if(imprimirStackEnExcepcion) {
                e.printStackTrace();
            }
        }
        return null;
    }
     
      /** 
     * Indica si se esta permitida la impresion del stack trace cuando se produce 
     * una excepcion o no 
     */
    public boolean sePermiteImprimirStackEnExcepcion() {
        return imprimirStackEnExcepcion;
    }
    
    /**
     * Permite imprimir o no el stack trace cuando se produce una excepcion
     */
    public void permitirImprimirStackEnExcepcion(boolean imprimirStackEnExcepcionB) {
        imprimirStackEnExcepcion = imprimirStackEnExcepcionB;
    }
    
    /** Indica si se permite hacer el intento de ping al iniciar la conexion */
    public boolean sePermitePruebaPing() {
        return probarPing;
    }

    /** Para que se permita el intento de ping o no al host */
    public void habilitarPruebaPing(boolean probarPingB) {
        probarPing = probarPingB;
    }
    
    /** Indica si esta permitida la impresion del buffer o no */
    public boolean sePermiteImprimirBuffer() {
        return imprimirBuffer;
    }
    
    /** Para permitir que se imprima el buffer o no */
    public void permitirImprimirBuffer(boolean imprimirBufferB) {
        imprimirBuffer = imprimirBufferB;
    }
    
   
    public String obtenerPrompt() {
        return prompt;
    }

    /* Variables de la clase */
    private boolean continuar = false;

    private Session session;

    private static final int TIMEOUT_CONNECT = 60000;
    private static final int MAX_TIMER_RECEIVE_DATA = 60000;

    private OutputStreamWriter datosHaciaServidor;

    private InputStream datosDesdeServidor;
    Channel canal;
    private int contNoData = 0;

    private boolean imprimirBuffer = false;
    private boolean probarPing = true;
    private boolean imprimirStackEnExcepcion = false;

    static final int MAX_NO_DATA = 15;
    
}
