// Stand-in for Jena's interface ARPHandler, which the Jena versions still served no longer have.
package com.hp.hpl.jena.rdf.arp;

public interface ARPHandler extends StatementHandler, ExtendedHandler, NamespaceHandler {}
