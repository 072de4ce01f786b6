/*
 * Tests the DorteNex report program against a local PostgreSQL database, either by running it as a
 * separate JVM and checking its exit status, output, PDF file and the columns it writes back, or
 * by calling SWMDbHandler and SWMReportGenerator directly. The setUp method opens one shared
 * connection, compiles the test report and stores its row id in m_report. Each test then inserts
 * its own register through row, so tests do not share register rows. The result method reads back
 * what the program recorded for a register.
 */
package dortenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Runs the program as the web application does, against the database made by sql/setup.sh, with
 * rows and a report (src/test/resources/teste.jrxml) made here.
 */
public class DorteNexTest
{
	private static final String DB = "swmanager";
	private static final String ROOT = "/srv/mestrado/sbd/swmanager/var/www/html/";
	private static Connection m_connection;
	private static long m_report;
	private static String m_output;
	
	@BeforeAll
	static void setUp() throws Exception
	{
		m_connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "beanweb", "DB_PASSWORD");
		// Both statements go in one execute call, and IF NOT EXISTS lets repeated runs reuse the
		// two link tables.
		m_connection.createStatement().execute("CREATE TABLE IF NOT EXISTS swm_relatorioemitido_setor "
			+ "(relatorioemitido_id bigint, setor_id bigint); CREATE TABLE IF NOT EXISTS "
			+ "swm_relatorioemitido_area (relatorioemitido_id bigint, area_id bigint)");
		String jasper = new File("target/teste.jasper").getAbsolutePath();
		JasperCompileManager.compileReportToFile("src/test/resources/teste.jrxml", jasper);
		// The compiled file is stored by absolute path, so the child JVM can load it whatever its
		// working directory.
		m_report = insert("INSERT INTO swm_relatorio (arquivo) VALUES (?) RETURNING id", jasper);
	}
	
	/**
	 * Returns the first column of the first result row, so every statement passed here must
	 * produce a row, which is why inserts end in RETURNING.
	 */
	private static long insert(String sql, Object... values) throws Exception
	{
		PreparedStatement stmt = m_connection.prepareStatement(sql);
		
		for (int i = 0; i < values.length; i++)
		{
			// JDBC parameters are 1-based, so values[0] binds to the first placeholder.
			stmt.setObject(i + 1, values[i]);
		}
		
		ResultSet rset = stmt.executeQuery();
		rset.next();
		return rset.getLong(1);
	}
	
	/**
	 * A register of the given report, with setor ids 3 and 5.
	 */
	private static String row(long report, String filtro1, String extfilters) throws Exception
	{
		long id = insert("INSERT INTO swm_relatorioemitido (relatorio_id, periodo_1, periodo_2, horario_1, "
			+ "horario_2, filtro_1, filtro_2, filtro_3, filtro_4, extfilters, creator) VALUES "
			+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id", report, LocalDate.of(2026, 1, 1),
			LocalDate.of(2026, 1, 31), LocalTime.of(8, 0), LocalTime.of(18, 0), filtro1, "b", "c", "d",
			extfilters, "ana");
		// RETURNING 0 exists only so that insert has a row to read.
		insert("INSERT INTO swm_relatorioemitido_setor VALUES (?, 3), (?, 5) RETURNING 0", id, id);
		return String.valueOf(id);
	}
	
	/**
	 * pdf_file, pdf_link, inicio_geracao and fim_geracao of a register.
	 */
	private static String[] result(String id) throws Exception
	{
		PreparedStatement stmt = m_connection.prepareStatement("SELECT pdf_file, pdf_link, inicio_geracao, "
			+ "fim_geracao FROM swm_relatorioemitido WHERE id = ?");
		stmt.setLong(1, Long.parseLong(id));
		ResultSet rset = stmt.executeQuery();
		rset.next();
		return new String[] { rset.getString(1), rset.getString(2), rset.getString(3), rset.getString(4) };
	}
	
	private static int run(String... args) throws Exception
	{
		// The child uses this JVM's own java binary and classpath, so DorteNex and its libraries
		// resolve the same way, and its exit status can be read as an ordinary process result.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "dortenex.DorteNex"));
		cmd.addAll(List.of(args));
		// Standard error is merged into the output, so failure text reaches m_output and appears
		// in assertion messages.
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read fully before waitFor, so a full pipe cannot stall the child.
		m_output = new String(proc.getInputStream().readAllBytes());
		return proc.waitFor();
	}
	
	@Test
	void generatesPdf() throws Exception
	{
		// The extra-filter text has a leading space and a capital letter.
		String id = row(m_report, "ok", " Setor");
		// The expected file name joins report id and register id; for example, report 4 and
		// register 17 give "4_17.pdf".
		String name = m_report + "_" + id + ".pdf";
		
		assertEquals(0, run(id, DB), m_output);
		assertEquals("%PDF", new String(Files.readAllBytes(Path.of(ROOT + "reports/" + DB + "/" + name)), 0, 4));
		String[] res = result(id);
		assertEquals(name, res[0]);
		assertTrue(res[1].contains("href=\"/sbd/reports/" + DB + "/" + name + "\""), res[1]);
		assertNotNull(res[2]);
		assertNotNull(res[3]);
	}
	
	@Test
	void badUsage() throws Exception
	{
		// With no arguments, the expected exit status is 10 along with a usage line.
		assertEquals(10, run());
		assertEquals("Use: java -jar bwreports.jar <REGISTRO> <DATABASE>", m_output.trim());
	}
	
	@Test
	void failureAfterConnectingIsRecorded() throws Exception
	{
		// The report row points to a path that does not exist, so loading fails only after the
		// database connection has succeeded.
		String id = row(insert("INSERT INTO swm_relatorio (arquivo) VALUES (?) RETURNING id", "/nao/existe.jasper"),
			"ok", "setor");
		
		assertEquals(11, run(id, DB), m_output);
		String[] res = result(id);
		assertEquals("<div class=\"alert alert-danger\">Erro ao carregar objeto do relatório.</div>", res[1]);
		assertNotNull(res[3]);
	}
	
	@Test
	void unreachableDatabase() throws Exception
	{
		// Status 12 is expected when the named database cannot be reached.
		assertEquals(12, run("1", "nao_existe"), m_output);
	}
	
	@Test
	void exportsHtml() throws Exception
	{
		SWMDbHandler db = new SWMDbHandler(row(m_report, "ok", "setor"), DB);
		SWMReportGenerator gen = new SWMReportGenerator(db.GetReportFile(), db.GetConnection());
		gen.FillReport(db.GetReportFilters());
		gen.ExportToHtml(db.GetReportName());
		
		// The HTML file lands directly under ROOT, named after the report.
		assertTrue(Files.readString(Path.of(ROOT + db.GetReportName() + ".html")).contains("ana"));
	}
	
	@Test
	void readsBasicAndExtraFilters() throws Exception
	{
		// swm_relatorioemitido_area has no row for the register.
		HashMap<String, Object> filters = new SWMDbHandler(row(m_report, "ok", "Setor, area"), DB).GetReportFilters();
		
		assertEquals("3,5", filters.remove("setor"));
		// The area key maps to the text "(null)" because the register has no area rows.
		assertEquals("(null)", filters.remove("area"));
		assertEquals(Map.of("periodo_1", "2026-01-01", "periodo_2", "2026-01-31", "horario_1", "08:00:00",
			"horario_2", "18:00:00", "filtro_1", "ok", "filtro_2", "b", "filtro_3", "c", "filtro_4", "d",
			"usuario", "ana"), filters);
		// With null or empty extra filters, only the nine basic keys remain.
		assertEquals(9, new SWMDbHandler(row(m_report, "ok", null), DB).GetReportFilters().size());
		assertEquals(9, new SWMDbHandler(row(m_report, "ok", ""), DB).GetReportFilters().size());
	}
	
	@Test
	void emptyReportIsRecordedAsFailure() throws Exception
	{
		// filtro_1 set to "outro" is expected to give an empty report, which is recorded as a
		// failure with exit status 11.
		String id = row(m_report, "outro", "setor");
		
		assertEquals(11, run(id, DB), m_output);
		assertEquals("<div class=\"alert alert-danger\">Relatório vazio.</div>", result(id)[1]);
	}
}
