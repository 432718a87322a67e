// Stand-in for the host platform's kd.bos.form.ShowType: where a form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
