/*
 * Immutable key of five ints for looking up optimal allocations in hash maps. Equality compares
 * all five fields, and the hash combines them in constructor order.
 */
package it.eltavan.paaengine.model.impl;

/**
 * Key of an optimal (model) allocation: need area, horizon bucket, risk tolerance, sgr, plan.
 */
public class AssetAllocationOttimaleKey {

	private final int areaBisogno;
	private final int orizzonteTemporale;
	private final int tolleranzaRischio;
	private final int sgr;
	private final int piano;

	public AssetAllocationOttimaleKey(int areaBisogno, int orizzonteTemporale, int tolleranzaRischio, int sgr, int piano) {
		this.areaBisogno = areaBisogno;
		this.orizzonteTemporale = orizzonteTemporale;
		this.tolleranzaRischio = tolleranzaRischio;
		this.sgr = sgr;
		this.piano = piano;
	}

	@Override
	public int hashCode() {
		// Polynomial with multiplier 31 over the fields in order: (1,2,3,4,5) gives 33, then 1026,
		// then 31810, then 986115. Large values wrap silently, which still gives a valid hash.
		return (((areaBisogno * 31 + orizzonteTemporale) * 31 + tolleranzaRischio) * 31 + sgr) * 31 + piano;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AssetAllocationOttimaleKey)) {
			return false;
		}
		AssetAllocationOttimaleKey k = (AssetAllocationOttimaleKey) obj;
		return areaBisogno == k.areaBisogno && orizzonteTemporale == k.orizzonteTemporale
				&& tolleranzaRischio == k.tolleranzaRischio && sgr == k.sgr && piano == k.piano;
	}

	@Override
	public String toString() {
		// Comma-joined fields, so the key (1,2,3,4,5) prints as 1,2,3,4,5, a readable label for
		// logs.
		return areaBisogno + "," + orizzonteTemporale + "," + tolleranzaRischio + "," + sgr + "," + piano;
	}
}
