// Stand-in for the hospital's label server, to try and test Etiquetas here: java stubs/Servidor.java PORT FOLDER
// Under /sistema/public/modulo/scp/img/: etiqueta.php lists the files in FOLDER not yet printed, joined by "|";
// impresso.php?nr_prontuario=NAME marks NAME printed; any other NAME answers that file's bytes.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentSkipListSet;

public class Servidor {

	public static void main(String[] args) throws Exception {
		File pasta = new File(args[1]);
		Set<String> impressos = new ConcurrentSkipListSet<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/sistema/public/modulo/scp/img/", troca -> {
			String nome = new File(troca.getRequestURI().getPath()).getName();
			File arquivo = new File(pasta, nome);
			byte[] corpo = new byte[0];
			int status = 200;
			if (nome.equals("etiqueta.php")) {
				StringJoiner lista = new StringJoiner("|");
				String[] arquivos = pasta.list();
				Arrays.sort(arquivos);
				for (String pendente : arquivos) {
					if (!impressos.contains(pendente))
						lista.add(pendente);
				}
				corpo = lista.toString().getBytes();
			} else if (nome.equals("impresso.php")) {
				String prontuario = troca.getRequestURI().getQuery().replaceFirst("^nr_prontuario=", "");
				impressos.add(prontuario);
				corpo = (prontuario + " impresso\n").getBytes();
			} else if (arquivo.isFile()) {
				corpo = Files.readAllBytes(arquivo.toPath());
			} else {
				status = 404;
			}
			troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
			troca.getResponseBody().write(corpo);
			troca.close();
		});
		server.start();
	}
}
