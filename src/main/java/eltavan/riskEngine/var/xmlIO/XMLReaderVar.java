package eltavan.riskEngine.var.xmlIO;

import eltavan.riskEngine.xmlIO.XMLReader;

/**
 * Base dei lettori delle richieste che derivano da RichiestaVar (portafoglio e parametri di
 * calcolo): i parametri di calcolo e i titoli sono letti da XMLReaderSuitability, i parametri
 * PPE da XMLReaderParametriPPE.
 */
public abstract class XMLReaderVar extends XMLReader
{
}
