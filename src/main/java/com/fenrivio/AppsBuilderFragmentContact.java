package com.fenrivio;

public class AppsBuilderFragmentContact extends AppsBuilderFragment {
	{ isForm = true; }

}
