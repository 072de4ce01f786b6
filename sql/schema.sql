-- Tables that the report generator reads and writes. Each extra filter named in extfilters has its
-- own table swm_relatorioemitido_<name> (relatorioemitido_id, <name>_id); see the README.
CREATE TABLE IF NOT EXISTS swm_relatorio
(
	id bigserial PRIMARY KEY,
	arquivo text
);

CREATE TABLE IF NOT EXISTS swm_relatorioemitido
(
	id bigserial PRIMARY KEY,
	relatorio_id bigint REFERENCES swm_relatorio (id),
	periodo_1 date,
	periodo_2 date,
	horario_1 time,
	horario_2 time,
	filtro_1 text,
	filtro_2 text,
	filtro_3 text,
	filtro_4 text,
	extfilters text,
	creator text,
	inicio_geracao timestamp,
	fim_geracao timestamp,
	pdf_file text,
	pdf_link text
);
