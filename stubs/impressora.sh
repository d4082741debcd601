#!/bin/sh
# Stand-in for the label printer: Debian's CUPS (packages cups, printer-driver-cups-pdf) with the
# cups-pdf virtual printer as the default printer. Each printed label lands as a PDF file in ~/PDF.
sed -i 's/^#Label 0/Label 1/' /etc/cups/cups-pdf.conf
pgrep -x cupsd >/dev/null || cupsd
until lpstat -r | grep -q '^scheduler is running'; do sleep 0.2; done
lpadmin -p Etiquetas -v cups-pdf:/ -E -m lsb/usr/cups-pdf/CUPS-PDF_noopt.ppd 2>/dev/null
lpadmin -d Etiquetas
