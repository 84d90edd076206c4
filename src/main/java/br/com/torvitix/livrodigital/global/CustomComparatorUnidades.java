/*
 * Orders units by the number formed from all digits in their names, so "Unidade 2" precedes
 * "Unidade 10"; digitless names count as 0.
 */
package br.com.torvitix.livrodigital.global;

import br.com.torvitix.livrodigital.database.Unidades;

import java.util.Comparator;

public class CustomComparatorUnidades implements Comparator<Unidades> {
    @Override
    public int compare(Unidades o1, Unidades o2) {
        return this.extractInt(o1.nome) - this.extractInt(o2.nome);
    }

    int extractInt(String s) {
        String num = s.replaceAll("\\D", "");
        return num.isEmpty() ? 0 : Integer.parseInt(num);
    }
}
