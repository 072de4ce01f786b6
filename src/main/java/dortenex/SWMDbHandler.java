/*
 * Tracks one issued-report row in a PostgreSQL database, keyed by the register id given to the
 * constructor. The constructor opens the connection and reads the report's template id and file;
 * any later call needs both steps to have run. Three methods write the same row's status HTML: one
 * when generation starts, one on success and one on failure. Another builds the fill parameters
 * from the row's columns and from one side table per extra filter. The same connection is also
 * handed to the report filler.
 */
package dortenex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;

public class SWMDbHandler
{
	private Connection m_connection;
	private String m_reg;
	private String m_db;
	private String m_report;
	private String m_file;
	
	/**
	 * loadDatabase must run first because loadReportInfo queries through m_connection; if no row
	 * matches the register, m_report and m_file stay null and no exception is raised.
	 */
	public SWMDbHandler(String reg, String db) throws Exception
	{
		m_reg = reg;
		m_db = db;
		this.loadDatabase();
		this.loadReportInfo();
	}
	
	private void loadDatabase() throws Exception
	{
		String dburl = "jdbc:postgresql://127.0.0.1:5432/";
		dburl += m_db;
		
		try
		{
			Class.forName("org.postgresql.Driver");
			m_connection = DriverManager.getConnection(dburl, "beanweb", "DB_PASSWORD");
			
			if (m_connection == null)
			{
				System.err.println("Erro ao criar conexao com o banco.");
				System.exit(1);
			}
		}
		catch (Exception e)
		{
			// Any failure here, including a missing driver class, is replaced by one generic
			// message and the original cause is not kept.
			throw new Exception("Erro ao conectar no banco de dados.");
		}
	}
	
	private void loadReportInfo() throws Exception
	{
		PreparedStatement stmt = null;
		String query = "SELECT swm_relatorio.id, swm_relatorio.arquivo ";
		query += "FROM swm_relatorio INNER JOIN swm_relatorioemitido ";
		query += "ON swm_relatorio.id = swm_relatorioemitido.relatorio_id ";
		// The register id is bound as text and cast to bigint by PostgreSQL, so a non-numeric id
		// fails as an SQLException; LIMIT 1 keeps only the first match.
		query += "WHERE swm_relatorioemitido.id = CAST(? AS bigint) LIMIT 1";
		
		try
		{
			stmt = m_connection.prepareStatement(query);
			stmt.setString(1, m_reg);
			ResultSet rset = stmt.executeQuery();
			
			if (rset.next())
			{
				m_report = rset.getString("id");
				m_file = rset.getString("arquivo");
			}
		}
		catch (SQLException e)
		{
			throw new Exception("Erro ao consultar informações do relatório.");
		}
	}
	
	/**
	 * pdf_link temporarily holds a disabled "please wait" button until SetReportInformation or
	 * SetReportError overwrites it.
	 */
	public void SetInicioGeracao() throws Exception
	{
		PreparedStatement stmt = null;
		String msg = "<a class=\"btn btn-primary btn-sm\" role=\"button\"";
		msg += "disabled=\"disabled\">";
		msg += "<span><img src=\"/sbd/img/loading.gif\">";
		msg += "</span> Aguarde...</a>";
		
		String cmd = "UPDATE swm_relatorioemitido SET inicio_geracao = now(), ";
		cmd += "pdf_link = ?";
		cmd += " WHERE id = CAST(? AS bigint)";

		try
		{
			stmt = m_connection.prepareStatement(cmd);
			stmt.setString(1, msg);
			stmt.setString(2, m_reg);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new Exception("Erro ao atualizar informações do relatório.");
		}
	}
	
	/**
	 * With report id 7, register 42 and db "sales", pdf_file becomes "7_42.pdf" and the link
	 * points to /sbd/reports/sales/7_42.pdf, the same name GetReportName produces for the export.
	 */
	public void SetReportInformation() throws Exception
	{
		PreparedStatement stmt = null;
		String pdfPath = m_report + "_" + m_reg + ".pdf";
		String pdfLink = "<a class=\"btn btn-primary btn-sm\" href=\"/sbd/reports/";
		pdfLink += m_db + "/";
		pdfLink += m_report + "_" + m_reg + ".pdf\" ";
		pdfLink += "role=\"button\" target=\"_blank\">";
		pdfLink += "<span class=\"glyphicon glyphicon-cloud-download\"></span> Baixar</a>";
		
		String cmd = "UPDATE swm_relatorioemitido SET pdf_file = ?";
		cmd += ", pdf_link = ?, fim_geracao = now() ";
		cmd += " WHERE id = CAST(? AS bigint)";

		try
		{
			stmt = m_connection.prepareStatement(cmd);
			stmt.setString(1, pdfPath);
			stmt.setString(2, pdfLink);
			stmt.setString(3, m_reg);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new Exception("Erro ao finalizar gravação de dados do relatório.");
		}
	}
	
	/**
	 * Swallows its own SQL errors, since it runs inside the caller's error handling and must not
	 * throw again; returns whether the error was recorded.
	 */
	public boolean SetReportError(String msg)
	{
		PreparedStatement stmt = null;
		String errormsg = "<div class=\"alert alert-danger\">";
		errormsg += msg + "</div>";
		
		// fim_geracao is also set on failure, so the row ends up finished either way, with the
		// error text in place of the download link.
		String cmd = "UPDATE swm_relatorioemitido SET pdf_link = ?";
		cmd += ", fim_geracao = now() WHERE id = CAST(? AS bigint)";
		
		try
		{
			stmt = m_connection.prepareStatement(cmd);
			stmt.setString(1, errormsg);
			stmt.setString(2, m_reg);
			stmt.executeUpdate();
			return true;
		}
		catch (SQLException e)
		{
			return false;
		}
	}
	
	/**
	 * The path is relative and carries no extension; ExportToPdf adds its base directory and
	 * ".pdf", e.g. "reports/sales/7_42".
	 */
	public String GetReportName()
	{
		String repname = "reports/";
		
		repname += m_db + "/";
		repname += m_report;
		repname += "_" + m_reg;
		
		return repname;
	}
	
	public String GetReportFile()
	{
		return m_file;
	}
	
	public Connection GetConnection()
	{
		return m_connection;
	}
	
	/**
	 * The keys match the column names, except that creator is stored as "usuario"; values can be
	 * null for null columns. If no row matches, extra stays "", which splits into one blank name,
	 * so an empty map is returned.
	 */
	public HashMap<String, Object> GetReportFilters() throws Exception
	{
		PreparedStatement stmt = null;
		HashMap<String, Object> filters = new HashMap<String, Object>();
		String extra = "";
		String query = "SELECT periodo_1, periodo_2, horario_1, horario_2, ";
		query += "filtro_1, filtro_2, filtro_3, filtro_4, extfilters, creator FROM ";
		query += "swm_relatorioemitido WHERE id = ";
		query += "CAST(? AS bigint)";
		
		try
		{
			stmt = m_connection.prepareStatement(query);
			stmt.setString(1, m_reg);
			ResultSet rset = stmt.executeQuery();
			
			if (rset.next())
			{
				filters.put("periodo_1", rset.getString("periodo_1"));
				filters.put("periodo_2", rset.getString("periodo_2"));
				filters.put("horario_1", rset.getString("horario_1"));
				filters.put("horario_2", rset.getString("horario_2"));
				filters.put("filtro_1", rset.getString("filtro_1"));
				filters.put("filtro_2", rset.getString("filtro_2"));
				filters.put("filtro_3", rset.getString("filtro_3"));
				filters.put("filtro_4", rset.getString("filtro_4"));
				filters.put("usuario", rset.getString("creator"));
				extra = rset.getString("extfilters");
			}
		}
		catch (SQLException e)
		{
			throw new Exception("Erro ao consultar filtros básicos do relatório.");
		}
		
		// extfilters is a comma-separated list of names, and each name, trimmed and lowercased as
		// its table is named, becomes an extra map key holding that filter's joined ids; blank
		// names are skipped.
		if (extra != null)
		{
			// For example, "Foo, ,bar" yields the keys "foo" and "bar", each filled by one query
			// to its own side table.
			String[] extFilters = extra.split(",");
			
			for (int i = 0; i < extFilters.length; i++)
			{
				String name = extFilters[i].trim().toLowerCase(Locale.ROOT);
				
				if (name.length() > 0)
				{
					filters.put(name, this.getExtraFilters(name));
				}
			}
			
			return filters;
		}
		else
		{
			return filters;
		}
	}
	
	/**
	 * Reads every id for this register from the table swm_relatorioemitido_<name>, column
	 * <name>_id, and joins them with commas, e.g. rows 3 and 5 give "3,5"; no rows give the
	 * literal text "(null)".
	 */
	private String getExtraFilters(String ext) throws Exception
	{
		String extTable = "swm_relatorioemitido_";
		PreparedStatement stmt = null;
		String filters = "";
		String name = ext.trim().toLowerCase(Locale.ROOT);
		extTable += name;
		
		String query = "SELECT " + quoteIdentifier(name + "_id") + " FROM " + quoteIdentifier(extTable);		
		query += " WHERE relatorioemitido_id = CAST(? AS bigint)";
		
		try
		{
			stmt = m_connection.prepareStatement(query);
			stmt.setString(1, m_reg);
			ResultSet rset = stmt.executeQuery();
			
			while (rset.next())
			{
				filters += rset.getString(1) + ",";
			}
		}
		catch (SQLException e)
		{
			throw new Exception("Erro ao consultar filtros extras do relatório.");
		}
		
		if (filters.length() == 0)
		{
			filters = "(null)";
		}
		else
		{
			// Drops the trailing comma left by the loop.
			filters = filters.substring(0, filters.length() - 1);
		}
		
		return filters;
	}
	
	/**
	 * Wraps the name in double quotes and doubles any quote inside it, e.g. a"b becomes "a""b";
	 * since quoted names are case-sensitive, callers lowercase first to match unquoted table
	 * names.
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
