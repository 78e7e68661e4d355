/*
 * Starts the game fresh and checks its opening screens by state number, pixel and decoded text,
 * then restarts once per language to check that language's loaded texts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 1 and 2: the start, the notice, the language menu, and each language's texts. */
public class StartTest
{
	@Test
	public void theStartShowsTheTitleAndNoticeThenTheLanguageMenu() throws Exception
	{
		Phone p = Phone.start(true);
		for (int i = 0; i < 100 && p.state() != 14; i++)
			Thread.sleep(20);
		// Gives the title screen time to paint before its centre pixel is sampled.
		Thread.sleep(300);
		assertEquals(0x3050a0, p.pixel(104, 104));
		for (int i = 0; i < 300 && p.state() == 14; i++)
			Thread.sleep(20);
		assertEquals(1, p.state());
		// A 254 byte in the text decodes as a backslash and its letter, so this entry begins with
		// a backslash and c.
		assertEquals("\\cCROC", p.text(5).substring(0, 6));
		p.await(13);
		assertEquals(0xe0a020, p.pixel(104, 40));
		String[] names = { "English", "Français", "Italiano", "Deutsch", "Español" };
		for (int i = 0; i < 5; i++)
			assertEquals(names[i], p.text(i));
		p.press(Phone.DOWN);
		p.press(Phone.DOWN);
		p.press(Phone.UP);
		assertEquals(1, p.get("CrocGame", "menuItem"));
	}

	@Test
	public void eachLanguageLoadsItsOwnTexts() throws Exception
	{
		String[][] texts = { { "New game", "Green Meadow" }, { "Nouvelle partie", "Prairie verte" },
			{ "Nuova partita", "Prato verde" }, { "Neues Spiel", "Grüne Wiese" }, { "Nueva partida", "Prado verde" } };
		for (int lang = 0; lang < 5; lang++)
		{
			Phone p = Phone.start(true);
			p.toMenu(lang);
			assertEquals(texts[lang][0], p.text(0));
			assertEquals(texts[lang][1], p.levelText(0));
		}
	}
}
