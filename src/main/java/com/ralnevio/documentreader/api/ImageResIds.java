package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.drawable.*</b> ids of the default header, document and credit card images.
 */
public final class ImageResIds {
    public static final int headerDrawable = R.drawable.dw_header;
    public static final int documentDrawable = R.drawable.dw_document;
    public static final int creditCardDrawable = R.drawable.dw_credit_card;
}
