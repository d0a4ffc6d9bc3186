package com.fenrivio;

/** Application-specific resources. */
public final class R$menu
{
    public static final int audiomenu=0x7f0c0000;
    public static final int feedmenu=0x7f0c0001;
    public static final int feedmenu_add=0x7f0c0002;
    public static final int gallerymenu=0x7f0c0003;
    public static final int homemenu=0x7f0c0004;
    public static final int mapmenu=0x7f0c0005;
    public static final int newsmenu=0x7f0c0006;
}
