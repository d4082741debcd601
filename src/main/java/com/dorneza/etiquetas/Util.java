/*
 * Static helpers for reaching the label server over HTTP and printing one fetched label image on
 * the default printer through SWT. servidor gives the base URL and getHttpStream opens a stream on
 * it. print combines both to draw the image at double size on a single page.
 */
package com.dorneza.etiquetas;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;

public class Util {

	/** Label server's address, from the system property etiquetas.servidor. */
	public static String servidor() {
		// A property set when the JVM starts overrides this built-in default.
		return System.getProperty("etiquetas.servidor", "http://192.168.9.1");
	}

	public static InputStream getHttpStream(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		URLConnection connection = url.openConnection();
		
		// Define o User-Agent da requisição.
		connection.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
		// The caller owns the returned stream and must close it.
		return connection.getInputStream();
	}
	
	public static void print(Display display, String selecionado) throws Exception {
		try (InputStream imageStream = getHttpStream(servidor() + "/sistema/public/modulo/scp/img/"+selecionado)) {
			PrinterData data = Printer.getDefaultPrinterData();
		
			// Checked before a Printer is created, so a missing printer surfaces as this
			// exception.
			if (data == null)
				throw new Exception("Nenhuma impressora localizada!");
		
			Printer printer = new Printer(data);
			// If the job cannot start, nothing is drawn, but the printer is still disposed.
			if (printer.startJob("Etiquetas")) {
				Color black = printer.getSystemColor(SWT.COLOR_BLACK);
				Color white = printer.getSystemColor(SWT.COLOR_WHITE);
				GC gc = new GC(printer);

				if (printer.startPage()) {
					Image im = new Image(display, imageStream);
					final int width =im.getBounds().width; 
					final int height = im.getBounds().height;
					// Imprime a imagem com o dobro do tamanho.
					final Image image = new Image(display, im.getImageData().scaledTo(width * 2, height * 2));
					gc.setBackground(white);
					gc.setForeground(black);
					gc.drawImage(image, 20, 10);
					printer.endPage();
					// Both images are disposed only after endPage, once drawing on the page is
					// finished.
					image.dispose();
					im.dispose();
				}
				gc.dispose();
				printer.endJob();
			}
			printer.dispose();
		}
	}
}
