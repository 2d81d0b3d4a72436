/*
 * Connects to the host in the first argument with the user and password in the next two, sends
 * each remaining argument as a command, prints the output up to the prompt, then disconnects.
 */
package SolveTix;

/** Ejemplo corto: Ejemplo host usuario clave comando... */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        SolveTix_2 ssh = new SolveTix_2(args[0]);
        ssh.conectar(args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            ssh.escribir(args[i]);
            System.out.println(ssh.leerHasta(ssh.obtenerPrompt(), true));
        }
        ssh.desconectar();
    }
}
