/*
 * Holds a courier profile, personal data and motorcycle data, as public strings filled from a
 * server JSONObject. The no-argument constructor leaves every field null. The JSON constructor
 * reads each field on its own, so a missing or broken key gives "" and does not stop the others.
 * It reads the motorcycle fields from a nested "moto" object.
 */
package br.art.iai.mymotoboy.model;

import org.json.simple.JSONObject;

public class ProfileData {

	public String uuid;
	public String imageUrl;
	public String email;
	public String senha;
	public String nome;
	public String rg;
	public String cnh;
	public String cidade;
	public String cpf;
	public String cep;
	public String endereco;
	public String uf;
	public String telResid;
	public String telComerc;
	public String telCel;

	public String placa;
	public String modelo;
	public String cor;
	public String ano;
	public String renavam;
	public String chassiMotor;
	public String chassiQuadro;

	/*
	 * Construtora padrão
	 */
	public ProfileData() {
	}

	/*
	 * Construtora utilizando os dados retornados pelo servidor
	 */
	public ProfileData(JSONObject jo) {

		// jo.get returns null for an absent key, and toString on that throws NullPointerException,
		// which this catch turns into "". A value that is not a string keeps its toString text, so
		// a numeric 12 is stored as "12".
		try {
			this.uuid = jo.get("uuid").toString();
		} catch (Exception e) {
			this.uuid = "";
		}

		try {
			this.imageUrl = jo.get("photourl").toString();
		} catch (Exception e) {
			this.imageUrl = "";
		}

		try {
			this.email = jo.get("email").toString();
		} catch (Exception e) {
			this.email = "";
		}

		try {
			// senha is never read from jo, so it stays null on both paths, unlike the other
			// fields, which fall back to "".
			this.senha = null;
		} catch (Exception e) {
			this.senha = null;
		}

		try {
			// Some server keys differ from the field names: nome comes from "name", cidade from
			// "city", cep from "zipcode" and uf from "state".
			this.nome = jo.get("name").toString();
		} catch (Exception e) {
			this.nome = "";
		}

		try {
			this.rg = jo.get("rg").toString();
		} catch (Exception e) {
			this.rg = "";
		}

		try {
			this.cnh = jo.get("cnh").toString();
		} catch (Exception e) {
			this.cnh = "";
		}

		try {
			this.cidade = jo.get("city").toString();
		} catch (Exception e) {
			this.cidade = "";
		}

		try {
			this.cpf = jo.get("cpf").toString();
		} catch (Exception e) {
			this.cpf = "";
		}

		try {
			this.cep = jo.get("zipcode").toString();
		} catch (Exception e) {
			this.cep = "";
		}

		try {
			this.endereco = jo.get("address").toString();
		} catch (Exception e) {
			this.endereco = "";
		}

		try {
			this.uf = jo.get("state").toString();
		} catch (Exception e) {
			this.uf = "";
		}

		try {
			this.telResid = jo.get("phoneres").toString();
		} catch (Exception e) {
			this.telResid = "";
		}

		try {
			this.telComerc = jo.get("phonecom").toString();
		} catch (Exception e) {
			this.telComerc = "";
		}

		try {
			this.telCel = jo.get("phonecel").toString();
		} catch (Exception e) {
			this.telCel = "";
		}

		try {
			// If "moto" is present but not an object, this cast throws ClassCastException and the
			// outer catch skips all seven motorcycle fields, leaving them null.
			JSONObject joMoto = (JSONObject) jo.get("moto");

			try {
				// If "moto" is absent, joMoto is null, so each get below throws
				// NullPointerException inside its own try and each motorcycle field becomes "".
				this.placa = joMoto.get("plate").toString();
			} catch (Exception e) {
				this.placa = "";
			}

			try {
				this.modelo = joMoto.get("model").toString();
			} catch (Exception e) {
				this.modelo = "";
			}

			try {
				this.cor = joMoto.get("color").toString();
			} catch (Exception e) {
				this.cor = "";
			}

			try {
				this.ano = joMoto.get("year").toString();
			} catch (Exception e) {
				this.ano = "";
			}

			try {
				this.renavam = joMoto.get("renavam").toString();
			} catch (Exception e) {
				this.renavam = "";
			}

			try {
				this.chassiMotor = joMoto.get("chassimotor").toString();
			} catch (Exception e) {
				this.chassiMotor = "";
			}

			try {
				this.chassiQuadro = joMoto.get("chassiquadro").toString();
			} catch (Exception e) {
				this.chassiQuadro = "";
			}
		} catch (Exception e) {

		}
	}
}
