/*
 * Holds the devotional content: a fixed list of 22 verse entries, a fixed SOS pick, and morning
 * and night prayers. forDay maps any day number onto the list by wrapping, so consecutive days
 * step through the entries in order and the cycle starts over after the last.
 */
package com.cyroza.app

object Faith {
    /**
     * Each Verse gets four strings in the same order: a short upper-case theme, the verse text,
     * its reference, and a reflection or question. Order matters because forDay and sos pick
     * entries by position; inserting or removing an entry shifts which verse each day and the SOS
     * slot get.
     */
    val verses = listOf(
        Verse("PUREZA", "Cria em mim, ó Deus, um coração puro, e renova em mim um espírito reto.", "Salmos 51:10", "O que você precisa entregar a Deus hoje para ter um coração limpo?"),
        Verse("RESISTIR", "Sujeitai-vos a Deus; resisti ao diabo, e ele fugirá de vós.", "Tiago 4:7", "Primeiro se sujeitar, depois resistir. A força vem de Deus, não de você."),
        Verse("ESPÍRITO", "Andai no Espírito e não cumprireis a concupiscência da carne.", "Gálatas 5:16", "Em vez de lutar contra o vazio, encha o seu dia com o que é de Deus."),
        Verse("FUGIR", "Foge das paixões da mocidade e segue a justiça, a fé, o amor e a paz.", "2 Timóteo 2:22", "Fugir não é fraqueza. José fugiu e venceu. Do que você precisa fugir hoje?"),
        Verse("TEMPLO", "O vosso corpo é templo do Espírito Santo, que habita em vós.", "1 Coríntios 6:19", "Seu corpo foi comprado por bom preço. Como honrar a Deus com ele hoje?"),
        Verse("MENTE", "Tudo o que é verdadeiro, tudo o que é puro, tudo o que é amável, nisso pensai.", "Filipenses 4:8", "Toda vez que vier um pensamento ruim, troque por este versículo."),
        Verse("PERDÃO", "Se confessarmos os nossos pecados, ele é fiel e justo para nos perdoar.", "1 João 1:9", "Caiu? Não se esconda de Deus. Corra para Ele."),
        Verse("ESCAPE", "Deus é fiel e não permitirá que sejais tentados além das vossas forças.", "1 Coríntios 10:13", "Em toda tentação Deus prepara uma saída. Qual é a sua saída hoje?"),
        Verse("VIGIAR", "Vigiai e orai, para que não entreis em tentação.", "Mateus 26:41", "Quais horários e lugares deixam você mais fraco? Ore antes deles."),
        Verse("PALAVRA", "Como purificará o jovem o seu caminho? Observando-o conforme a tua palavra.", "Salmos 119:9", "A Palavra lida de manhã é a espada que você leva para o dia."),
        Verse("OLHOS", "Fiz aliança com os meus olhos.", "Jó 31:1", "Faça hoje uma aliança com seus olhos diante de Deus."),
        Verse("CORAÇÃO", "Bem-aventurados os limpos de coração, porque eles verão a Deus.", "Mateus 5:8", "A pureza não é perda. É ver Deus com mais clareza."),
        Verse("RENOVAR", "Não vos conformeis com este mundo, mas transformai-vos pela renovação da mente.", "Romanos 12:2", "O que você tem consumido no celular está renovando ou sujando sua mente?"),
        Verse("ARMADURA", "Revesti-vos de toda a armadura de Deus, para que possais estar firmes.", "Efésios 6:11", "Ninguém vai à guerra sem armadura. Ore antes de abrir o celular."),
        Verse("FORÇA", "Posso todas as coisas naquele que me fortalece.", "Filipenses 4:13", "Sozinho você cai. Com Cristo você fica de pé."),
        Verse("MISERICÓRDIA", "As suas misericórdias não têm fim; renovam-se cada manhã.", "Lamentações 3:22-23", "Hoje é misericórdia nova. Deixe o ontem com Deus."),
        Verse("NOVA VIDA", "Se alguém está em Cristo, nova criatura é; as coisas velhas já passaram.", "2 Coríntios 5:17", "Você não é o seu pecado. Você é nova criatura."),
        Verse("LIBERDADE", "Se o Filho vos libertar, verdadeiramente sereis livres.", "João 8:36", "A liberdade verdadeira não vem do esforço, vem de Jesus."),
        Verse("SANTIDADE", "Esta é a vontade de Deus: a vossa santificação.", "1 Tessalonicenses 4:3", "Santidade é um caminho de todo dia, não um dia perfeito."),
        Verse("ÂNCORA", "A esperança que temos é como âncora da alma, segura e firme.", "Hebreus 6:19", "Quando a onda vier, segure-se em Deus. Ele não solta."),
        Verse("SOCORRO", "Cheguemos com confiança ao trono da graça, para sermos socorridos.", "Hebreus 4:16", "Na hora da tentação, ore na hora. Deus socorre no tempo certo."),
        Verse("VITÓRIA", "Graças a Deus, que nos dá a vitória por nosso Senhor Jesus Cristo.", "1 Coríntios 15:57", "Agradeça hoje pela vitória que você ainda vai viver.")
    )
    /**
     * Getter re-reads position 7, the eighth entry (theme ESCAPE); if entries before it move, the
     * SOS verse changes with them.
     */
    val sos get() = verses[7]
    /**
     * Pair of a heading and the prayer text, read as first and second.
     */
    val morning = "☀ Oração da manhã" to
        "Senhor, obrigado por mais um dia. Entrego a ti meus olhos, minha mente e meu corpo. Guarda meu coração de toda tentação e me dá força para fugir do que te desagrada. Que eu te honre em tudo o que fizer hoje. Em nome de Jesus, amém."
    /**
     * Same shape as morning: heading first, prayer second.
     */
    val night = "☾ Oração da noite" to
        "Pai, obrigado por me sustentar hoje. Perdoa onde eu falhei e lava o meu coração. Guarda meu sono e meus pensamentos nesta noite. Amanhã é misericórdia nova. Descanso em ti. Em nome de Jesus, amém."

    /**
     * floorMod keeps the index in 0..21 even for negative days: day 20000 gives 20000 mod 22 = 2,
     * the ESPÍRITO entry, and day -1 gives 21, the last entry, where plain % would give -1 and
     * throw. Fed a day count like the one Days.today returns, the verse changes at local midnight
     * and repeats every 22 days.
     */
    fun forDay(day: Long) = verses[Math.floorMod(day, verses.size.toLong()).toInt()]
}
