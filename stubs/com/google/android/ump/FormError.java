// Stand-in for the consent SDK's form error, which no registry here serves.
package com.google.android.ump;

public class FormError {
}
