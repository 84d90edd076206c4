/*
 * Orders chapters by the number formed from all digits in their names, so "Cap 2" sorts before
 * "Cap 10"; names without digits count as 0.
 */
package br.com.torvitix.livrodigital.global;

import br.com.torvitix.livrodigital.database.Capitulos;

import java.util.Comparator;

public class CustomComparatorCapitulos implements Comparator<Capitulos> {

    @Override
    public int compare(Capitulos o1, Capitulos o2) {
        return this.extractInt(o1.nome) - this.extractInt(o2.nome);
    }

    int extractInt(String s) {
        String num = s.replaceAll("\\D", "");
        return num.isEmpty() ? 0 : Integer.parseInt(num);
    }

}
