package com.sun.addressbook;

/**
 * A search term: either one attribute test (name, value, exact) or an operator over other
 * terms. Each store's subclass computes the form its back end searches with.
 */
public abstract class ABSearchTerm {
    public static final int NOT = 0;
    public static final int OR = 1;
    public static final int AND = 2;

    protected ABSearchTerm[] terms = null;
    /**
     * -1 marks a single attribute test. LdapABSearchTerm tells the two forms apart by terms being
     * null, not by op.
     */
    protected int op = -1;
    private String name = null;
    private String value = null;
    private boolean exact = false;

    public ABSearchTerm(String name, String value, boolean exact) {
        this.name = name;
        this.value = value;
        this.exact = exact;
    }

    public ABSearchTerm(ABSearchTerm sTerm, int op) throws ABStoreException {
        // A single term is wrapped in a one-element array, which is the form NOT uses.
        this(new ABSearchTerm[] {sTerm}, op);
    }

    /**
     * The operator is not checked here; compute() reports an invalid one.
     */
    public ABSearchTerm(ABSearchTerm[] sTerms, int op) throws ABStoreException {
        this.terms = sTerms;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isExact() {
        return exact;
    }

    public abstract Object compute() throws ABStoreException;
}
