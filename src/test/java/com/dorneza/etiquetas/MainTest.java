/*
 * Exercises the Main window end to end. Each test runs stubs/Servidor.java as a child Java process
 * on a free port, serving a temporary folder of label files, and points Main at it through the
 * etiquetas.servidor system property. It then finds the window's AWT list and buttons, posts
 * clicks on the event thread, and polls for JOptionPane dialogs to check and answer. The fields
 * keep the server process and the found window so fechar can close both after every test.
 */
package com.dorneza.etiquetas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** Drives the window as a user would, against the label server's stand-in and the default printer. */
public class MainTest {

	private Process servidor;
	private Main janela;

	/**
	 * Port 0 lets the OS pick a port, which is released on return; saysWhenServerIsUnreachable
	 * relies on nothing listening there afterwards.
	 */
	private static int portaLivre() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private Path iniciar(String... etiquetas) throws Exception {
		Path pasta = Files.createTempDirectory("etiquetas");
		for (String etiqueta : etiquetas)
			adicionar(pasta, etiqueta);
		int porta = portaLivre();
		// Launches the source file with the running JDK through a relative path, so tests must run
		// from the project root; inheritIO sends the server's output to the test log.
		servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Servidor.java",
				"" + porta, pasta.toString()).inheritIO().start();
		// Retries every 200 ms until the port accepts a connection; the failure on try i=101, the
		// 102nd, is rethrown (about 20 s).
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", porta)) {
				break;
			} catch (Exception e) {
				if (i > 100) throw e;
				Thread.sleep(200);
			}
		}
		abrir("http://127.0.0.1:" + porta);
		return pasta;
	}

	private static void adicionar(Path pasta, String etiqueta) throws Exception {
		// REPLACE_EXISTING lets a test copy the same label again without an error.
		Files.copy(Path.of("stubs/etiquetas", etiqueta), pasta.resolve(etiqueta), StandardCopyOption.REPLACE_EXISTING);
	}

	private void abrir(String endereco) {
		System.setProperty("etiquetas.servidor", endereco);
		Main.main(new String[0]);
	}

	@After
	public void fechar() throws Exception {
		if (servidor != null)
			servidor.destroy();
		// Disposing every frame keeps the next test's window search from finding this test's
		// window.
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	private Main janela() throws Exception {
		// Polls every 100 ms and fails after 200 tries (about 20 s); the result is cached in the
		// field.
		for (int i = 0; janela == null; i++) {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof Main && frame.isShowing()) janela = (Main) frame;
			assertTrue("window not shown", i < 200);
			Thread.sleep(100);
		}
		return janela;
	}

	private <T extends Component> T achar(Class<T> tipo, String rotulo) throws Exception {
		// Only direct children of the window's first component are searched. A null label matches
		// the first component of the type; a non-null label casts to Button, so it works only for
		// buttons. Returns null when nothing matches.
		for (Component filho : ((Container) janela().getComponent(0)).getComponents())
			if (tipo.isInstance(filho) && (rotulo == null || rotulo.equals(((Button) filho).getLabel())))
				return tipo.cast(filho);
		return null;
	}

	private String[] itens() throws Exception {
		// The empty task runs after events already queued, such as a click posted by clicar, so
		// the list is read after they are handled.
		EventQueue.invokeAndWait(() -> { });
		return achar(List.class, null).getItems();
	}

	private void clicar(String rotulo) throws Exception {
		Button botao = achar(Button.class, rotulo);
		// invokeLater is used because the action may open a modal dialog, and waiting would block
		// until responder answers it.
		EventQueue.invokeLater(() -> botao.dispatchEvent(new ActionEvent(botao, ActionEvent.ACTION_PERFORMED, rotulo)));
	}

	/** Waits for the showing dialog, checks its message, and answers it. */
	private static void responder(String mensagem, int resposta) throws Exception {
		for (int i = 0; ; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// Expects the JOptionPane as the dialog's first content component; setting its
					// value on the event thread closes the dialog with that answer.
					JOptionPane dialogo = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					assertEquals(mensagem, dialogo.getMessage());
					EventQueue.invokeAndWait(() -> dialogo.setValue(resposta));
					return;
				}
			}
			// Gives up after 300 tries of 100 ms, about 30 s.
			assertTrue("no dialog: " + mensagem, i < 300);
			Thread.sleep(100);
		}
	}

	@Test
	public void listsPendingLabelsAndReloadsThem() throws Exception {
		Path pasta = iniciar("12345.png", "23456.png");
		assertArrayEquals(new String[] {"12345.png", "23456.png"}, itens());
		adicionar(pasta, "34567.png");
		clicar("Atualizar");
		assertArrayEquals(new String[] {"12345.png", "23456.png", "34567.png"}, itens());
	}

	@Test
	public void saysWhenNothingIsPending() throws Exception {
		iniciar();
		responder("Nenhuma etiqueta para imprimir", JOptionPane.OK_OPTION);
		assertEquals(0, itens().length);
	}

	@Test
	public void saysWhenServerIsUnreachable() throws Exception {
		// With nothing listening on this port, the connection error dialog comes first, then the
		// empty-list one.
		abrir("http://127.0.0.1:" + portaLivre());
		responder("Não foi possivel acessar servidor!\n Verifique sua conexão com a internet.", JOptionPane.OK_OPTION);
		responder("Nenhuma etiqueta para imprimir", JOptionPane.OK_OPTION);
		assertEquals(0, itens().length);
	}

	@Test
	public void printsSelectedLabelAndMarksItPrinted() throws Exception {
		iniciar("12345.png", "23456.png");
		// Printing is detected by the file count in ~/PDF rising above its count before the click,
		// which counts on the default printer saving PDFs there.
		File saida = new File(System.getProperty("user.home"), "PDF");
		int antes = saida.exists() ? saida.list().length : 0;
		achar(List.class, null).select(0);
		clicar("Imprimir");
		for (int i = 0; !saida.exists() || saida.list().length == antes; i++) {
			assertTrue("no PDF printed", i < 300);
			Thread.sleep(100);
		}
		responder("Etiqueta impressa corretamente?", JOptionPane.YES_OPTION);
		assertArrayEquals(new String[] {"23456.png"}, itens());
	}

	@Test
	public void keepsLabelWhenPrintIsNotConfirmed() throws Exception {
		iniciar("12345.png", "23456.png");
		achar(List.class, null).select(1);
		clicar("Imprimir");
		responder("Etiqueta impressa corretamente?", JOptionPane.NO_OPTION);
		// Reloading after No still lists both labels, so 23456.png was not marked printed.
		clicar("Atualizar");
		assertArrayEquals(new String[] {"12345.png", "23456.png"}, itens());
	}

	@Test
	public void asksToSelectBeforePrinting() throws Exception {
		iniciar("12345.png");
		// No item is selected before the click.
		clicar("Imprimir");
		responder("Selecione uma etiqueta!", JOptionPane.OK_OPTION);
	}
}
