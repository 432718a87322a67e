// Stand-in for the host platform's kd.bos.base.BaseShowParameter: show parameter of a base data form.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
}
