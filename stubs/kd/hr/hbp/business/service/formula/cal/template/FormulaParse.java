// Stand-in of the platform class: the parsed formulas of a calculation. A formula's code is one or
// more "<result code> = <expression>" separated by ";"; an expression has numbers, item unique codes
// (letters, digits, "_", "$", "."), + - * / and parentheses.
package kd.hr.hbp.business.service.formula.cal.template;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;

public class FormulaParse {
    private final List<Parsed> formulas = new ArrayList<>();

    public FormulaParse(List<FormulaVO> formulaVOList) {
        for (FormulaVO vo : formulaVOList) {
            Parsed parsed = new Parsed(vo);
            for (String statement : vo.getExecuteCode().split(";")) {
                if (statement.trim().isEmpty()) {
                    continue;
                }
                int eq = statement.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("formula " + vo.getName() + ": no assignment in " + statement);
                }
                Parser parser = new Parser(statement.substring(eq + 1));
                Node node = parser.expr();
                parser.end();
                parsed.targets.add(statement.substring(0, eq).trim());
                parsed.expressions.add(node);
            }
            formulas.add(parsed);
        }
    }

    public List<Parsed> getFormulas() {
        return formulas;
    }

    /** One formula: the result codes it assigns and their expressions. */
    public static class Parsed {
        private final FormulaVO formula;
        private final List<String> targets = new ArrayList<>();
        private final List<Node> expressions = new ArrayList<>();

        Parsed(FormulaVO formula) {
            this.formula = formula;
        }

        public FormulaVO getFormula() {
            return formula;
        }

        public List<String> getTargets() {
            return targets;
        }

        public List<Node> getExpressions() {
            return expressions;
        }
    }

    /** An expression; evaluate gets each variable's value from the lookup. */
    public interface Node {
        BigDecimal evaluate(Function<String, BigDecimal> variables);

        void variables(List<String> out);
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Node expr() {
            Node left = term();
            while (peek() == '+' || peek() == '-') {
                char op = text.charAt(pos++);
                left = binary(left, term(), op);
            }
            return left;
        }

        Node term() {
            Node left = factor();
            while (peek() == '*' || peek() == '/') {
                char op = text.charAt(pos++);
                left = binary(left, factor(), op);
            }
            return left;
        }

        Node factor() {
            char c = peek();
            if (c == '(') {
                pos++;
                Node inner = expr();
                expect(')');
                return inner;
            }
            if (c == '-') {
                pos++;
                Node inner = factor();
                return binary(constant(BigDecimal.ZERO), inner, '-');
            }
            int start = pos;
            if (Character.isDigit(c)) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                BigDecimal number = new BigDecimal(text.substring(start, pos));
                return constant(number);
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                while (pos < text.length() && isNamePart(text.charAt(pos))) {
                    pos++;
                }
                String name = text.substring(start, pos);
                return new Node() {
                    @Override
                    public BigDecimal evaluate(Function<String, BigDecimal> variables) {
                        return variables.apply(name);
                    }

                    @Override
                    public void variables(List<String> out) {
                        out.add(name);
                    }
                };
            }
            throw new IllegalArgumentException("unexpected '" + c + "' at " + pos + " in " + text);
        }

        void end() {
            if (peek() != 0) {
                throw new IllegalArgumentException("unexpected '" + peek() + "' at " + pos + " in " + text);
            }
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos + " in " + text);
            }
            pos++;
        }

        private char peek() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private static boolean isNamePart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
        }

        private static Node constant(BigDecimal number) {
            return new Node() {
                @Override
                public BigDecimal evaluate(Function<String, BigDecimal> variables) {
                    return number;
                }

                @Override
                public void variables(List<String> out) {
                    // a constant reads no item
                }
            };
        }

        private static Node binary(Node left, Node right, char op) {
            return new Node() {
                @Override
                public BigDecimal evaluate(Function<String, BigDecimal> variables) {
                    BigDecimal a = left.evaluate(variables);
                    BigDecimal b = right.evaluate(variables);
                    switch (op) {
                        case '+':
                            return a.add(b);
                        case '-':
                            return a.subtract(b);
                        case '*':
                            return a.multiply(b);
                        default:
                            return a.divide(b, MathContext.DECIMAL128);
                    }
                }

                @Override
                public void variables(List<String> out) {
                    left.variables(out);
                    right.variables(out);
                }
            };
        }
    }
}
