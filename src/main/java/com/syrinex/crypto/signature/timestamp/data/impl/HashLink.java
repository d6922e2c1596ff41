/*
 * Extracts three hashes, previous, current and next, from a signer's attribute table; these are
 * used to chain timestamp tokens. Two identifiers are accepted. Under the attribute identifier,
 * the attribute's single value is a sequence that holds the three octet strings. Under the arc
 * identifier, the attribute's value set holds them directly. When neither attribute is present,
 * all three hashes stay empty arrays.
 */
package com.syrinex.crypto.signature.timestamp.data.impl;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

public class HashLink {

	private static final String HASH_LINK_ARC = "1.3.6.1.4.1.18332.7";
	
	private static final DERObjectIdentifier HASH_LINK_ARC_ID = new DERObjectIdentifier (HASH_LINK_ARC);
	
	private static final String HASH_LINK_ATTR = "1.3.6.1.4.1.18332.7.1";
	
	private static final DERObjectIdentifier HASH_LINK_ATTR_ID = new DERObjectIdentifier(HASH_LINK_ATTR);
	
	
	/**
	 * Empty arrays rather than null, so the getters return a zero-length array when no chaining
	 * attribute exists.
	 */
	private byte[] previousHash = new byte[0];
	private byte[] currentHash = new byte[0];
	private byte[] nextHash = new byte[0];
	
	/**
	 * A null table throws NullPointerException here; TimestampTokenCertificateChainImpl catches it
	 * and treats chaining as absent.
	 */
	public HashLink(AttributeTable attributes) {
		Attribute hashLinkAttr = attributes.get(HASH_LINK_ATTR_ID);
		if (hashLinkAttr != null) {
			ASN1Set attrValues = hashLinkAttr.getAttrValues();
			ASN1Sequence asn1Sequence = (ASN1Sequence) attrValues.getObjectAt(0);
			setData(asn1Sequence.getObjects());
		}else{	//Se busca tambien con el OID del arco
			hashLinkAttr = attributes.get(HASH_LINK_ARC_ID);
			if (hashLinkAttr != null) {
				ASN1Set attrValues = hashLinkAttr.getAttrValues();
				setData(attrValues.getObjects());
			}
		}
	}
	
	/**
	 * Reads the first three elements in order and ignores any after them; fewer than three throws
	 * NoSuchElementException, and an element that is not an octet string throws
	 * ClassCastException.
	 */
	protected void setData(Enumeration data) {
		DEROctetString previousEncodable = (DEROctetString) data.nextElement();
		DEROctetString currentEncodable = (DEROctetString) data.nextElement();
		DEROctetString nextEncodable = (DEROctetString) data.nextElement();
		this.previousHash = previousEncodable.getOctets();
		this.currentHash = currentEncodable.getOctets();
		this.nextHash = nextEncodable.getOctets();
	}
	
	public byte[] getPreviousHash() {
		return previousHash;
	}
	public byte[] getCurrentHash() {
		return currentHash;
	}
	public byte[] getNextHash() {
		return nextHash;
	}
	
	
}
